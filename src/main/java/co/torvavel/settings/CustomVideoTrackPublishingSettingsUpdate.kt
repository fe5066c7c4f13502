/*
 * Serializable partial update for custom video track publishing settings, in which each field is
 * optional and defaults to null. The nested Builder collects values through chained setters, and
 * build copies them into a new instance, so any field never set stays null.
 */
package co.torvavel.settings

import kotlinx.serialization.Serializable

@Serializable
public data class CustomVideoTrackPublishingSettingsUpdate(
    val isPublishing: Update<StateBoolean>? = null,
    val sendSettings: Update<VideoSendSettingsUpdate>? = null
) : Update<CustomVideoTrackPublishingSettingsUpdate> {
    public class Builder {
        private var isPublishing: Update<StateBoolean>? = null
        private var sendSettings: Update<VideoSendSettingsUpdate>? = null

        public fun build(): CustomVideoTrackPublishingSettingsUpdate {
            return CustomVideoTrackPublishingSettingsUpdate(
                isPublishing = isPublishing,
                sendSettings = sendSettings
            )
        }

        public fun withPublishing(value: Update<StateBoolean>): Builder {
            this.isPublishing = value
            return this
        }

        /**
         * Shares its field with the other overload, so whichever withPublishing call runs last
         * wins.
         */
        public fun withPublishing(enabled: Boolean): Builder {
            this.isPublishing = StateBoolean.from(enabled)
            return this
        }

        public fun withSendSettings(value: Update<VideoSendSettingsUpdate>): Builder {
            this.sendSettings = value
            return this
        }
    }
}
