package co.torvavel.event

import co.torvavel.model.DailyJsonElement
import co.torvavel.model.ParticipantId
import co.torvavel.model.transcription.TranscriptionMessageData
import co.torvavel.settings.subscription.SubscriptionSettings
import co.torvavel.util.PeerIdSerializer
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

/**
 * Events dispatched to a [DailyEventVisitor], told apart by the "action" discriminator.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
@JsonClassDiscriminator(discriminator = "action")
sealed class DailyEventBase {

    /**
     * Each subtype hands its payload to exactly one visitor callback.
     */
    abstract fun visit(visitor: DailyEventVisitor)

    /**
     * Map keys go through PeerIdSerializer, so each JSON object key decodes to a ParticipantId
     * rather than staying a plain string.
     */
    @Serializable
    @SerialName("subscriptions-updated")
    data class SubscriptionsUpdated(
        val subscriptions: Map<@Serializable(with = PeerIdSerializer::class) ParticipantId, SubscriptionSettings>
    ) : DailyEventBase() {
        override fun visit(visitor: DailyEventVisitor) =
            visitor.onSubscriptionsUpdated(subscriptions)
    }

    @Serializable
    @SerialName("transcription-error")
    data class TranscriptionError(val message: String) : DailyEventBase() {
        override fun visit(visitor: DailyEventVisitor) =
            visitor.onTranscriptionError(message)
    }

    /**
     * rawResponse defaults to null, so a message without that field still decodes.
     */
    @Serializable
    @SerialName("transcription-message")
    data class TranscriptionMessage(
        @Serializable(with = PeerIdSerializer::class)
        val participantId: ParticipantId,
        val text: String,
        val timestamp: String,
        val rawResponse: Map<String, DailyJsonElement>? = null,
    ) : DailyEventBase() {
        /**
         * A new TranscriptionMessageData is built from these fields on every visit.
         */
        override fun visit(visitor: DailyEventVisitor) =
            visitor.onTranscriptionMessage(TranscriptionMessageData(participantId, text, timestamp, rawResponse))
    }
}
