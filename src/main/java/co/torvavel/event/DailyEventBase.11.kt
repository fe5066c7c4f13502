package co.torvavel.event

import co.torvavel.model.ParticipantId
import co.torvavel.model.transcription.TranscriptionStatus
import co.torvavel.util.PeerIdSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

/**
 * The JSON "action" field selects the subclass by its SerialName, so each action string must stay
 * unique.
 */
@Serializable
@JsonClassDiscriminator("action")
internal sealed class DailyEventBase {

    @Serializable
    @SerialName("transcription-started")
    internal data class TranscriptionStarted(
        val status: TranscriptionStatus,
    ) : DailyEventBase() {
        /**
         * Each subclass passes its fields to its own visitor callback.
         */
        override fun visit(visitor: DailyEventVisitor) =
            visitor.onTranscriptionStarted(status)
    }

    @Serializable
    @SerialName("transcription-stopped")
    internal data class TranscriptionStopped(
        @Serializable(with = PeerIdSerializer::class)
        val updatedBy: ParticipantId?,
        val stoppedByError: Boolean,
    ) : DailyEventBase() {
        override fun visit(visitor: DailyEventVisitor) =
            visitor.onTranscriptionStopped(updatedBy, stoppedByError)
    }
}
