/*
 * Serializable record of boolean flags for camera, microphone, screen video and screen audio.
 */
package co.torvavel.model

import kotlinx.serialization.Serializable

/**
 * Custom video and audio flags are string-keyed maps, so each custom entry carries its own flag.
 */
@Serializable
data class CanReceiveMediaPermissionFull(
    val camera: Boolean,
    val microphone: Boolean,
    val screenVideo: Boolean,
    val screenAudio: Boolean,
    val customVideo: Map<String, Boolean>,
    val customAudio: Map<String, Boolean>
)
