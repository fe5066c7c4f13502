package co.torvavel.settings

import co.torvavel.util.UpdateSerializer
import kotlinx.serialization.Serializable

/**
 * Publishing settings for a custom audio track.
 *
 * @property isPublishing Publishing status of audio enabled.
 * @property sendSettings The settings for how the audio will be sent.
 */
@Serializable
public data class CustomAudioTrackPublishingSettingsUpdate(
    val isPublishing: @Serializable(with = UpdateSerializer::class) Update<StateBoolean>? = null,
    val sendSettings: @Serializable(with = UpdateSerializer::class) Update<AudioSendSettingsUpdate>? = null,
) : Update<CustomAudioTrackPublishingSettingsUpdate> {

    /**
     * Builder for [CustomAudioTrackPublishingSettingsUpdate].
     */
    public class Builder {

        /**
         * Stays null unless a withPublishing overload is called, and build() passes it through
         * unchanged. Both overloads write this one field, so the later call wins; the Boolean form
         * wraps its value with StateBoolean.from.
         */
        private var publishing: Update<StateBoolean>? = null
        /**
         * Null until withSendSettings is called; a later call replaces an earlier one.
         */
        private var sendSettings: Update<AudioSendSettingsUpdate>? =
            null

        /**
         * Configure to enable publishing audio.
         */
        public fun withPublishing(publish: Update<StateBoolean>): Builder =
            apply { this.publishing = publish }

        /**
         * Configure to enable publishing audio.
         */
        public fun withPublishing(publish: Boolean): Builder =
            apply { this.publishing = StateBoolean.from(publish) }

        /**
         * Configure the settings for how the audio will be sent.
         */
        public fun withSendSettings(sendSettings: Update<AudioSendSettingsUpdate>): Builder =
            apply { this.sendSettings = sendSettings }

        /**
         * Build a [CustomAudioTrackPublishingSettingsUpdate].
         */
        public fun build(): CustomAudioTrackPublishingSettingsUpdate =
            CustomAudioTrackPublishingSettingsUpdate(publishing, sendSettings)
    }
}
