package co.torvavel.event

import co.torvavel.model.Participant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator
import kotlinx.serialization.json.JsonElement

// Call events; the "action" field of the JSON selects the concrete event type.
@Serializable
@JsonClassDiscriminator("action")
sealed class DailyEventBase {
    /**
     * Each subclass calls its own visitor method, passing its fields, so callers never need type
     * checks.
     */
    abstract fun visit(visitor: DailyEventVisitor)

    @Serializable
    @SerialName("active-speaker-changed")
    data class ActiveSpeakerChanged(
        val participant: Participant? = null
    ) : DailyEventBase() {
        override fun visit(visitor: DailyEventVisitor) {
            visitor.onActiveSpeakerChanged(participant)
        }
    }

    /**
     * "from" has no default, so an app-message without it fails to decode; a missing msgData
     * becomes null.
     */
    @Serializable
    @SerialName("app-message")
    data class AppMessage(
        val msgData: JsonElement? = null,
        val from: String
    ) : DailyEventBase() {
        override fun visit(visitor: DailyEventVisitor) {
            visitor.onAppMessage(msgData, from)
        }
    }

}
