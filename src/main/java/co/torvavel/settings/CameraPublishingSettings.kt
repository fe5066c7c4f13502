package co.torvavel.settings

import kotlinx.serialization.Serializable

/**
 * Neither field has a default, so decoding fails if either is missing.
 */
@Serializable
public data class CameraPublishingSettings(

    /**
     * Whether the camera is publishing.
     */
    val isPublishing: Boolean,

    /**
     * Camera send settings.
     */
    val sendSettings: VideoSendSettings,
)
