/*
 * Serializable ICE setup: the server list is required when decoding, while a missing placement
 * decodes to null.
 */
package co.torvavel.model.ice_config

import kotlinx.serialization.Serializable

@Serializable
data class IceConfig(
    val placement: IceConfigPlacement? = null,
    val iceServers: List<IceServers>
)
