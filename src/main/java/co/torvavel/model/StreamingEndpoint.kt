package co.torvavel.model

import kotlinx.serialization.Serializable

/**
 * A live streaming endpoint configured for the room.
 */
@Serializable
data class StreamingEndpoint(val name: String)
