/*
 * Serializable stats snapshot; both packet-loss fields default to null when absent from input.
 */
package co.torvavel.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DetailedNetworkStats(
    val latest: LatestStats,
    @SerialName("worstVideoRecvPacketLoss")
    val worstVideoReceivePacketLoss: Float? = null,
    val worstVideoSendPacketLoss: Float? = null,
)
