/*
 * Serializable message pairing a connection type with the event reported for it.
 */
package co.torvavel.model

import kotlinx.serialization.Serializable

/**
 * Neither field has a default, so decoding needs both.
 */
@Serializable
data class NetworkConnectionStatusUpdate(
    val connection: NetworkConnectionType,
    val event: NetworkConnectionEventType
)
