package co.torvavel.event

import co.torvavel.model.streaming.StreamId
import co.torvavel.util.StreamIdSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

// Events are told apart in JSON by their "action" field.
@Serializable
@JsonClassDiscriminator("action")
sealed class DailyEventBase {
    /**
     * Each SerialName must match the incoming "action" value exactly; renaming one stops that
     * event from decoding.
     */
    @Serializable
    @SerialName("live-stream-stopped")
    data class LiveStreamStopped(
        @Serializable(with = StreamIdSerializer::class)
        val streamId: StreamId,
    ) : DailyEventBase()

    {
        /**
         * Visiting unpacks the event's fields into the matching visitor callback, so visitors
         * never see the event object itself.
         */
        override fun visit(visitor: DailyEventVisitor) {
            visitor.onLiveStreamStopped(streamId)
        }
    }

    @Serializable
    @SerialName("live-stream-warning")
    data class LiveStreamWarning(
        @Serializable(with = StreamIdSerializer::class)
        val streamId: StreamId,
        val message: String,
    ) : DailyEventBase()

    {
        override fun visit(visitor: DailyEventVisitor) {
            visitor.onLiveStreamWarning(streamId, message)
        }
    }

    /**
     * Only a Float here, so no custom serializer is needed.
     */
    @Serializable
    @SerialName("local-audio-level")
    data class LocalAudioLevel(val audioLevel: Float) : DailyEventBase()
    {
        override fun visit(visitor: DailyEventVisitor) {
            visitor.onLocalAudioLevel(audioLevel)
        }
    }
}
