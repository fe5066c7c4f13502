/*
 * Serializable wrapper that gives a media track only a string id.
 */
package co.torvavel.model

import kotlinx.serialization.Serializable

@Serializable
data class MediaStreamTrack(
    val id: String
)
