/*
 * Partial update for audio subscription settings: the Builder collects an optional
 * subscription-state Update, and build copies it into the serializable data class, leaving it null
 * if never set.
 */
package co.torvavel.settings.subscription

import co.torvavel.settings.Update
import kotlinx.serialization.Serializable

@Serializable
data class AudioSubscriptionSettingsUpdate(
    val subscriptionState: Update<SubscriptionState>? = null
) : Update<AudioSubscriptionSettingsUpdate> {
    class Builder {
        var subscriptionState: Update<SubscriptionState>? = null

        fun withSubscriptionState(subscribed: Boolean): Builder {
            // Maps true to Subscribed and false to Unsubscribed, then delegates to the Update
            // overload.
            return withSubscriptionState(if (subscribed) Subscribed() else Unsubscribed())
        }

        fun withSubscriptionState(value: Update<SubscriptionState>): Builder {
            return apply { subscriptionState = value }
        }

        fun build(): AudioSubscriptionSettingsUpdate {
            return AudioSubscriptionSettingsUpdate(subscriptionState = subscriptionState)
        }
    }
}
