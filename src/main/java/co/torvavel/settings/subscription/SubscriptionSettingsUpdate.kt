/*
 * A partial change to subscription settings in which each part is an optional Update, left null
 * when not supplied. The object is itself both an Update and a subscription state update.
 */
package co.torvavel.settings.subscription

import co.torvavel.settings.Update
import kotlinx.serialization.Serializable

@Serializable
data class SubscriptionSettingsUpdate(
    val profile: Update<SubscriptionProfile>? = null,
    val media: Update<MediaSubscriptionSettingsUpdate>? = null
): Update<SubscriptionSettingsUpdate>, SubscriptionStateUpdate {

    /**
     * The chained setters return this same builder, and each build call constructs a new update
     * from whatever parts are set at that moment.
     */
    class Builder {
        private var profile: Update<SubscriptionProfile>? = null

        private var media: Update<MediaSubscriptionSettingsUpdate>? = null

        fun withProfile(value: Update<SubscriptionProfile>) = this.apply { profile = value }

        fun withMedia(value: Update<MediaSubscriptionSettingsUpdate>) = this.apply { media = value }

        fun build() = SubscriptionSettingsUpdate(profile, media)
    }
}
