/*
 * Serializable ICE server entry: its URLs, with optional username and credential.
 */
package co.torvavel.model.ice_config

import kotlinx.serialization.Serializable

@Serializable
data class IceServers(
    val urls: List<String>,
    val username: String? = null,
    val credential: String? = null,
)
