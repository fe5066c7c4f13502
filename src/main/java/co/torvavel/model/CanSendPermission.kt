/*
 * Serializable kinds of media that may be sent, each serialized by name.
 */
package co.torvavel.model

import kotlinx.serialization.Serializable

@Serializable
enum class CanSendPermission { camera, microphone, screenVideo, screenAudio, customVideo, customAudio }
