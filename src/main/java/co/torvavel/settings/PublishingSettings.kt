/*
 * Serializable publishing settings for camera, microphone and screen, with custom tracks keyed by
 * CustomTrackName.
 */
package co.torvavel.settings

import co.torvavel.model.customtrack.CustomTrackName
import kotlinx.serialization.Serializable

@Serializable
data class PublishingSettings
/**
 * Internal, so only this module constructs instances.
 */
internal constructor(
    val camera: CameraPublishingSettings,
    val microphone: MicrophonePublishingSettings,
    val customVideo: Map<CustomTrackName, CustomVideoTrackPublishingSettings>,
    val customAudio: Map<CustomTrackName, CustomAudioTrackPublishingSettings>,
    val screenVideo: ScreenVideoPublishingSettings,
)
