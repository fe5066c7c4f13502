package co.torvavel.model

import kotlinx.serialization.Serializable

/**
 * Represents statistics about the network.
 * @property stats Detailed statistics about the network.
 * @property quality The network quality.
 * @property threshold The network quality threshold.
 * @property previousThreshold The previous network quality threshold, if any.
 */
@Serializable
data class NetworkStats(
    /**
     * Detailed statistics about the network.
     */
    val stats: DetailedNetworkStats,

    /**
     * The network quality.
     */
    val quality: Int,

    /**
     * The network quality threshold.
     */
    val threshold: Threshold,

    /**
     * The previous network quality threshold, if any.
     */
    val previousThreshold: Threshold? = null

)
