/*
 * Serializable pairing of a camera's enabled flag with its video track settings.
 */
package co.torvavel.settings

import kotlinx.serialization.Serializable

@Serializable
data class CameraInputSettings(
    val isEnabled: Boolean,
    val settings: VideoMediaTrackSettings
)
