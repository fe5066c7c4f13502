package co.torvavel.event

import co.torvavel.model.Participant
import co.torvavel.model.streaming.StreamId
import co.torvavel.settings.PublishingSettings
import co.torvavel.util.StreamIdSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

@Serializable
@JsonClassDiscriminator("action")
sealed class DailyEventBase {
    /**
     * Produced when a participant object has been updated.
     *
     * @property participant the participant object that has been updated.
     */
    @Serializable
    @SerialName("participant-updated")
    data class ParticipantUpdated(
        val participant: Participant
    ) : DailyEventBase() {

        /**
         * The visitor gets the participant alone, not the event.
         */
        override fun visit(visitor: DailyEventVisitor) {
            visitor.onParticipantUpdated(participant)
        }
    }

    /**
     * Produced when publishing settings have been updated.
     */
    @Serializable
    @SerialName("publishing-updated")
    data class PublishingUpdated(
        val publishing: PublishingSettings
    ) : DailyEventBase() {
        override fun visit(visitor: DailyEventVisitor) {
            visitor.onPublishingUpdated(publishing)
        }
    }

    /**
     * Produced on a recording error; streamId is encoded through StreamIdSerializer, not
     * StreamId's own serializer.
     */
    @Serializable
    @SerialName("recording-error")
    data class RecordingError(
        @Serializable(StreamIdSerializer::class)
        val streamId: StreamId,
        val message: String
    ) : DailyEventBase() {
        override fun visit(visitor: DailyEventVisitor) {
            visitor.onRecordingError(streamId, message)
        }
    }
}
