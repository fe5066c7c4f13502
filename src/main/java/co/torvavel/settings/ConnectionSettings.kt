package co.torvavel.settings

import kotlinx.serialization.Serializable

/**
 * Settings for the call client.
 *
 * @property initialReceiveBitrate The maximum expected available receive bandwidth in bits per
 *  second. This is the expected bandwidth available on the network in the absence of bandwidth
 *  constraints at the start of the call client connection.
 */
@Serializable
data class ConnectionSettings(
    val initialReceiveBitrate: Long? = null
)
