/*
 * Serializable snapshot of whether a custom video track publishes, plus its send settings.
 */
package co.torvavel.settings

import kotlinx.serialization.Serializable

@Serializable
data class CustomVideoTrackPublishingSettings(
    val isPublishing: Boolean,
    val sendSettings: VideoSendSettings
)
