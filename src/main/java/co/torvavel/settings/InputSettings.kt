package co.torvavel.settings

import co.torvavel.model.customtrack.CustomTrackName
import co.torvavel.util.CustomTrackNameSerializer
import kotlinx.serialization.Serializable

/**
 * Input settings represent device-related configuration, as applicable to cameras, microphones,
 * and screenshare.
 */
@Serializable
data class InputSettings(
    var camera: CameraInputSettings,

    var microphone: MicrophoneInputSettings,

    var customVideo: Map<@Serializable(with = CustomTrackNameSerializer::class) CustomTrackName, CustomTrackInputSettings>,

    var customAudio: Map<@Serializable(with = CustomTrackNameSerializer::class) CustomTrackName, CustomTrackInputSettings>,

    /** Screenshare video input settings */
    var screenVideo: ScreenVideoInputSettings,
)
