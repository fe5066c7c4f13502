/*
 * Serializable snapshot pairing a microphone enabled flag with its audio track settings.
 */
package co.torvavel.settings

import kotlinx.serialization.Serializable

@Serializable
public data class MicrophoneInputSettings(
    public val isEnabled: Boolean,
    public val settings: AudioMediaTrackSettings,
)
