package co.torvavel.model

import kotlinx.serialization.Serializable

/**
 * The cameras and the audio routes that can be selected.
 */
@Serializable
data class AvailableDevices(
    val camera: List<MediaDeviceInfo> = emptyList(),
    val audio: List<MediaDeviceInfo> = emptyList(),
)
