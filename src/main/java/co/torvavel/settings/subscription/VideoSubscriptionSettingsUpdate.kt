/*
 * Describes a change to video subscription settings in which either part may stay null, its
 * default, and any part present is serialized through UpdateSerializer. The class implements
 * Update itself, so it can nest inside larger updates. The nested Builder gathers parts through
 * chained setters, and build() passes them into the constructor.
 */
package co.torvavel.settings.subscription

import co.torvavel.settings.Update
import co.torvavel.util.UpdateSerializer
import kotlinx.serialization.Serializable

@Serializable
@Suppress("EXPERIMENTAL_API_USAGE")
public data class VideoSubscriptionSettingsUpdate(
    @Serializable(with = UpdateSerializer::class)
    val subscriptionState: Update<SubscriptionState>? = null,

    @Serializable(with = UpdateSerializer::class)
    val receiveSettings: Update<VideoReceiveSettingsUpdate>? = null
) : Update<VideoSubscriptionSettingsUpdate> {

    class Builder {
        var subscriptionState: Update<SubscriptionState>? = null
        var receiveSettings: Update<VideoReceiveSettingsUpdate>? = null

        /**
         * Turns true into Subscribed() and false into Unsubscribed(), then delegates to the
         * general setter, so it also returns the Builder.
         */
        fun withSubscriptionState(subscribed: Boolean) =
            withSubscriptionState(if (subscribed) Subscribed() else Unsubscribed())

        fun withSubscriptionState(value: Update<SubscriptionState>) = apply {
            subscriptionState = value
        }

        fun withReceiveSettings(value: Update<VideoReceiveSettingsUpdate>) = apply {
            receiveSettings = value
        }

        fun build() = VideoSubscriptionSettingsUpdate(
            subscriptionState,
            receiveSettings
        )
    }
}
