package co.torvavel.model

import kotlinx.serialization.Serializable

/**
 * Holds the video and audio constraints.
 */
@Serializable
data class MediaConstraints(
    val video: VideoConstraints? = null,
    val audio: AudioConstraints? = null
)
