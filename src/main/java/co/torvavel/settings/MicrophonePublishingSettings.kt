package co.torvavel.settings

import kotlinx.serialization.Serializable

/**
 * Controls how the local participant's microphone track is published.
 *
 * @property isPublishing if `true`, the local microphone is being published.
 * @property sendSettings the current configuration of the send settings
 * for this track.
 */
@Serializable
public data class MicrophonePublishingSettings(
    public val isPublishing: Boolean,
    public val sendSettings: AudioSendSettings,
)
