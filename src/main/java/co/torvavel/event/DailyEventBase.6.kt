package co.torvavel.event

import co.torvavel.model.Participant
import co.torvavel.model.ParticipantCounts
import co.torvavel.model.ParticipantLeftReason
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

/**
 * The JSON "action" field picks the subclass by its SerialName, so a wire value like
 * "participant-left" decodes to ParticipantLeft; an action matching no subclass fails decoding.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
@JsonClassDiscriminator("action")
sealed class DailyEventBase {

    @Serializable
    @SerialName("participant-joined")
    public data class ParticipantJoined(public val participant: Participant) : DailyEventBase() {
        override fun visit(visitor: DailyEventVisitor) {
            visitor.onParticipantJoined(participant)
        }
    }

    @Serializable
    @SerialName("participant-left")
    public data class ParticipantLeft(
        public val participant: Participant,
        public val leftReason: ParticipantLeftReason
    ) : DailyEventBase() {
        override fun visit(visitor: DailyEventVisitor) {
            visitor.onParticipantLeft(participant, leftReason)
        }
    }

    /**
     * The wire keys are "hidden" and "present", not the property names.
     */
    @Serializable
    @SerialName("participant-counts-updated")
    public data class ParticipantCountsUpdated(
        @SerialName("hidden")
        public var hiddenParticipants: Int,
        @SerialName("present")
        public var presentParticipants: Int
    ) : DailyEventBase() {
        override fun visit(visitor: DailyEventVisitor) {
            // Arguments go present first, then hidden, the reverse of this class's declaration
            // order.
            visitor.onParticipantCountsUpdated(ParticipantCounts(presentParticipants, hiddenParticipants))
        }
    }
}
