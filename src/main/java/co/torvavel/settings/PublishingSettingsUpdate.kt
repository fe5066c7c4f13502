/*
 * Describes a partial change to publishing settings as a serializable value whose fields default
 * to null. The nested Builder gathers camera, microphone and named custom audio and video entries
 * through chained calls, each returning the same builder. Then build copies what it gathered into
 * a new PublishingSettingsUpdate.
 */
package co.torvavel.settings

import co.torvavel.model.customtrack.CustomTrackName
import kotlinx.serialization.Serializable

@Serializable
data class PublishingSettingsUpdate(
    val camera: Update<CameraPublishingSettingsUpdate>? = null,
    val microphone: Update<MicrophonePublishingSettingsUpdate>? = null,
    val customVideo: Map<CustomTrackName, CustomVideoTrackPublishingSettingsUpdate>? = null,
    val customAudio: Map<CustomTrackName, CustomAudioTrackPublishingSettingsUpdate>? = null,
    val screenVideo: Update<ScreenVideoPublishingSettingsUpdate>? = null,
) : Update<PublishingSettingsUpdate> {

    class Builder {
        private var camera: Update<CameraPublishingSettingsUpdate>? = null
        private var microphone: Update<MicrophonePublishingSettingsUpdate>? = null

        /**
         * Keyed by track name, so a repeated withCustomVideo or withCustomAudio call for the same
         * name replaces the earlier settings.
         */
        private val customVideo: HashMap<CustomTrackName, CustomVideoTrackPublishingSettingsUpdate> =
            HashMap()

        private val customAudio: HashMap<CustomTrackName, CustomAudioTrackPublishingSettingsUpdate> =
            HashMap()

        /**
         * toMap copies both maps, so later builder calls don't change an update already built. The
         * built maps are empty rather than null when no track was added.
         */
        fun build(): PublishingSettingsUpdate =
            PublishingSettingsUpdate(camera, microphone, customVideo.toMap(), customAudio.toMap())

        fun withCamera(value: Update<CameraPublishingSettingsUpdate>): Builder {
            this.camera = value
            return this
        }

        /**
         * Either camera overload overwrites whatever value was set before, so the last call wins.
         */
        fun withCamera(enabled: Boolean): Builder {
            this.camera = StateBoolean.from(enabled)
            return this
        }

        fun withCustomAudio(
            name: CustomTrackName,
            settings: CustomAudioTrackPublishingSettingsUpdate
        ): Builder {
            customAudio[name] = settings
            return this
        }

        fun withCustomVideo(
            name: CustomTrackName,
            settings: CustomVideoTrackPublishingSettingsUpdate
        ): Builder {
            customVideo[name] = settings
            return this
        }

        fun withMicrophone(value: Update<MicrophonePublishingSettingsUpdate>): Builder {
            this.microphone = value
            return this
        }

        fun withMicrophone(enabled: Boolean): Builder {
            this.microphone = StateBoolean.from(enabled)
            return this
        }
    }
}
