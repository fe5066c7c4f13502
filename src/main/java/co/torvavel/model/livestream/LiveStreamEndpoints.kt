package co.torvavel.model.livestream

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Where a live stream goes.
 */
@Serializable
sealed class LiveStreamEndpoints {
    /** Endpoints configured for the room, by name. */
    @Serializable
    @SerialName("preconfigured")
    data class Preconfigured(val endpoints: List<String>) : LiveStreamEndpoints()
}
