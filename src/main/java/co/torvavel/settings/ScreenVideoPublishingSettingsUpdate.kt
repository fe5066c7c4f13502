/*
 * Carries an optional change to screen-video publishing: a publishing flag and a nested
 * send-settings update, both null by default and serialized with kotlinx.serialization. Both
 * constructors are internal. The setters on Builder return the same builder, so calls can be
 * chained, and build copies the two staged fields into a new instance.
 */
package co.torvavel.settings

import kotlinx.serialization.Serializable

@Serializable
data class ScreenVideoPublishingSettingsUpdate internal constructor(
    val isPublishing: Update<StateBoolean>? = null,

    val sendSettings: Update<VideoSendSettingsUpdate>? = null,
) : Update<ScreenVideoPublishingSettingsUpdate> {

    class Builder internal constructor() {

        private var publishing: Update<StateBoolean>? = null

        private var sendSettings: Update<VideoSendSettingsUpdate>? = null

        /**
         * Maps true to Enable.INSTANCE and false to Disable.INSTANCE through StateBoolean.from.
         */
        fun withPublishing(enabled: Boolean): Builder {
            this.publishing = StateBoolean.from(enabled)
            return this
        }

        fun withPublishing(value: Update<StateBoolean>): Builder {
            this.publishing = value
            return this
        }

        fun withSendSettings(value: Update<VideoSendSettingsUpdate>): Builder {
            sendSettings = value
            return this
        }

        fun build(): ScreenVideoPublishingSettingsUpdate =
            ScreenVideoPublishingSettingsUpdate(
                publishing,
                sendSettings,
            )
    }
}
