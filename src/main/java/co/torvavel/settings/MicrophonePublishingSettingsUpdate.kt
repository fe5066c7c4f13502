/*
 * Serializable partial update for microphone publishing, where a null field means no change.
 * Builder collects values and build() copies them in. It implements Update of its own type, so it
 * can nest in other updates.
 */
package co.torvavel.settings

import kotlinx.serialization.Serializable

@Serializable
data class MicrophonePublishingSettingsUpdate(
    val isPublishing: Update<out StateBoolean>? = null,
    val sendSettings: Update<AudioSendSettingsUpdate>? = null,
) : Update<MicrophonePublishingSettingsUpdate> {

    class Builder {

        private var publishing: Update<out StateBoolean>? = null

        private var sendSettings: Update<AudioSendSettingsUpdate>? = null

        fun withPublishing(value: Update<out StateBoolean>) = apply {
            publishing = value
        }

        /**
         * Goes through StateBoolean.from; either overload replaces any earlier publishing value.
         */
        fun withPublishing(enabled: Boolean) = apply {
            publishing = StateBoolean.from(enabled)
        }

        fun withSendSettings(value: Update<AudioSendSettingsUpdate>) = apply {
            sendSettings = value
        }

        /**
         * Fields never set stay null.
         */
        fun build() = MicrophonePublishingSettingsUpdate(publishing, sendSettings)

    }

}
