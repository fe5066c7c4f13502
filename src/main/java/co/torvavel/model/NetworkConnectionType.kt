/*
 * Serializable network connection types signaling, peerToPeer and sfu, serialized by name.
 */
package co.torvavel.model

import kotlinx.serialization.Serializable

@Serializable
enum class NetworkConnectionType { signaling, peerToPeer, sfu }
