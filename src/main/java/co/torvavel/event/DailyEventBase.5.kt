package co.torvavel.event

import co.torvavel.model.DetailedNetworkStats
import co.torvavel.model.NetworkConnectionEventType
import co.torvavel.model.NetworkConnectionStatusUpdate
import co.torvavel.model.NetworkConnectionType
import co.torvavel.model.NetworkStats
import co.torvavel.model.Threshold
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

/**
 * The "action" JSON field selects the subclass by its SerialName, so renaming a SerialName stops
 * events carrying the old value from decoding.
 */
@Serializable
@JsonClassDiscriminator("action")
sealed class DailyEventBase {
    /**
     * Each event passes the visitor a model object built from its own fields, not the event
     * itself.
     */
    abstract fun visit(visitor: DailyEventVisitor)

    companion object

    @Serializable
    @SerialName("network-connection-status-updated")
    internal data class NetworkConnectionStatusUpdated(
        val connection: NetworkConnectionType,
        val event: NetworkConnectionEventType,
    ) : DailyEventBase() {
        override fun visit(visitor: DailyEventVisitor) {
            visitor.onNetworkConnectionStatusUpdated(
                NetworkConnectionStatusUpdate(
                    connection = connection,
                    event = event,
                ),
            )
        }
    }

    /**
     * previousThreshold defaults to null, so payloads without that field still decode.
     */
    @Serializable
    @SerialName("network-stats-updated")
    internal data class NetworkStatsUpdated(
        var stats: DetailedNetworkStats,
        var quality: Int,
        var threshold: Threshold,
        var previousThreshold: Threshold? = null,
    ) : DailyEventBase() {
        override fun visit(visitor: DailyEventVisitor) {
            visitor.onNetworkStatsUpdated(
                NetworkStats(
                    stats = stats,
                    quality = quality,
                    threshold = threshold,
                    previousThreshold = previousThreshold,
                ),
            )
        }
    }

}
