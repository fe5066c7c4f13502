package co.torvavel.model

import kotlinx.serialization.Serializable

/**
 * The latest measurements of the connection; unknown values are null.
 */
@Serializable
data class LatestStats(
    val receiveBitsPerSecond: Float? = null,
    val sendBitsPerSecond: Float? = null,
    val totalRecvPacketLoss: Float? = null,
    val totalSendPacketLoss: Float? = null,
)
