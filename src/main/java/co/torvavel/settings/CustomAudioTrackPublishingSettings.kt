package co.torvavel.settings

import kotlinx.serialization.Serializable

/**
 * Settings for publishing a custom audio track.
 */
@Serializable
data class CustomAudioTrackPublishingSettings(
    /**
     * A value specifying whether the audio track should be published.
     */
    val isPublishing: Boolean,
    /**
     * The audio send settings.
     */
    val sendSettings: AudioSendSettings
)
