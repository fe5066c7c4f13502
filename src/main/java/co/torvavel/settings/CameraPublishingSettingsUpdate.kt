package co.torvavel.settings

import kotlinx.serialization.Serializable

/**
 * An update for [CameraPublishingSettings].
 *
 * See [CameraPublishingSettings] for information on each field.
 *
 * As with any other settings object, every field is optional, with `null` indicating
 * "no update".
 */
@Serializable
public data class CameraPublishingSettingsUpdate internal constructor(
    public val isPublishing: Update<out StateBoolean>? = null,
    public val sendSettings: Update<VideoSendSettingsUpdate>? = null,
) : Update<CameraPublishingSettingsUpdate> {

    /** Builder for [CameraPublishingSettingsUpdate] */
    public class Builder {
        /**
         * Stays null until either withPublishing overload is called, so build() leaves publishing
         * unchanged. Both overloads write this field, so the last call wins.
         */
        private var publishing: Update<out StateBoolean>? = null
        /**
         * Null here means the send settings get no update.
         */
        private var sendSettings: Update<VideoSendSettingsUpdate>? = null

        /** Sets camera publishing */
        public fun withPublishing(publishing: Boolean): Builder = apply {
            // Converted through StateBoolean.from so both overloads store the same update type.
            this.publishing = StateBoolean.from(publishing)
        }

        /** Sets camera publishing */
        public fun withPublishing(value: Update<out StateBoolean>): Builder = apply {
            this.publishing = value
        }

        /** Sets network send settings */
        public fun withSendSettings(value: Update<VideoSendSettingsUpdate>): Builder = apply {
            this.sendSettings = value
        }

        /** Build a new [CameraPublishingSettingsUpdate] object. */
        public fun build(): CameraPublishingSettingsUpdate = CameraPublishingSettingsUpdate(
            publishing, sendSettings
        )
    }
}
