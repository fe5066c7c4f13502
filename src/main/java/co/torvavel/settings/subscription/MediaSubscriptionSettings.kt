package co.torvavel.settings.subscription

import co.torvavel.model.customtrack.CustomTrackName
import co.torvavel.util.CustomTrackNameSerializer
import kotlinx.serialization.Serializable

/**
 * Subscription settings for media tracks.
 * Contains audio and video subscription settings for all the supported tracks.
 *
 * @property microphone Audio subscription settings for microphone.
 * @property camera Video subscription settings for camera.
 * @property screenAudio Audio subscription settings for screen share audio.
 * @property screenVideo Video subscription settings for screen share video.
 * @property customAudio A map of subscription settings for custom audio tracks by name.
 * @property customVideo A map of subscription settings for custom video tracks by name.
 */
@Serializable
data class MediaSubscriptionSettings(
    val microphone: AudioSubscriptionSettings,
    val camera: VideoSubscriptionSettings,
    val screenAudio: AudioSubscriptionSettings,
    val screenVideo: VideoSubscriptionSettings,
    val customAudio: Map<@Serializable(with = CustomTrackNameSerializer::class) CustomTrackName, AudioSubscriptionSettings>,
    val customVideo: Map<@Serializable(with = CustomTrackNameSerializer::class) CustomTrackName, VideoSubscriptionSettings>,
)
