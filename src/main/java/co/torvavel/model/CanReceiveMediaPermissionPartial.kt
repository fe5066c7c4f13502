package co.torvavel.model

import kotlinx.serialization.Serializable

/**
 * A data class representing partial permissions for receiving different types of media.
 *
 * @property camera Indicates whether the user has permission to receive camera video.
 * @property microphone Indicates whether the user has permission to receive microphone audio.
 * @property screenVideo Indicates whether the user has permission to receive screen video.
 * @property screenAudio Indicates whether the user has permission to receive screen audio.
 * @property customVideo A map of custom video track permissions, keyed by name.
 * @property customAudio A map of custom audio track permissions, keyed by name.
 * @constructor Creates an instance of `CanReceiveMediaPermissionPartial` with optional partial permissions.
 */
@Serializable
public data class CanReceiveMediaPermissionPartial(
    val camera: Boolean? = null,
    val microphone: Boolean? = null,
    val screenVideo: Boolean? = null,
    val screenAudio: Boolean? = null,
    val customVideo: Map<String, Boolean>? = null,
    val customAudio: Map<String, Boolean>? = null
)
