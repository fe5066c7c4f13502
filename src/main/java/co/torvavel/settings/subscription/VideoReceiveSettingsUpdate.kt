/*
 * Partial update to video receive settings, built either directly or through a chainable builder.
 */
package co.torvavel.settings.subscription

import co.torvavel.settings.Update
import co.torvavel.settings.VideoMaxQualityUpdate
import kotlinx.serialization.Serializable

@Serializable
data class VideoReceiveSettingsUpdate(
    val maxQuality: Update<VideoMaxQualityUpdate>? = null
) : Update<VideoReceiveSettingsUpdate> {
    class Builder {
        /**
         * Stays null unless set, and build passes it as is, matching the constructor's null
         * default.
         */
        var maxQuality: Update<VideoMaxQualityUpdate>? = null

        /**
         * Returns this builder so calls can be chained.
         */
        fun withMaxQuality(value: Update<VideoMaxQualityUpdate>): Builder {
            maxQuality = value
            return this
        }

        fun build(): VideoReceiveSettingsUpdate =
            VideoReceiveSettingsUpdate(
                maxQuality = maxQuality,
            )
    }
}
