package co.torvavel.event

import co.torvavel.model.livestream.LiveStreamStatus
import co.torvavel.model.streaming.StreamId
import co.torvavel.settings.InputSettings
import co.torvavel.util.StreamIdSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonClassDiscriminator
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonTransformingSerializer

/**
 * Base class for all of Daily's events. Each event is serialized with its type
 * in the `action` field and is dispatched to a [DailyEventVisitor] through [visit].
 */
@Serializable
@JsonClassDiscriminator("action")
public sealed class DailyEventBase {

    /**
     * Abstract, so every new event subclass must implement it. Each shown subclass forwards its
     * fields, unchanged, to exactly one visitor callback.
     */
    public abstract fun visit(visitor: DailyEventVisitor)

    /**
     * A participant [Participant] that has a cam-err.
     *
     * @property [participant] - Participant The participant the error is for.
     *     Includes information such as the session id.
     * @property [message] - String The error message from the cam-probe.
     * @property [type] - [CamErrorType] Type of the error.
     */
    @Serializable
    @SerialName("cam-error")
    public data class CamError(val participant: Participant, val message: String, val type: CamErrorType) : DailyEventBase() {
        override fun visit(visitor: DailyEventVisitor) {
            visitor.onCamError(participant, message, type)
        }
    }

    /**
     * Input settings changed.
     *
     * @property [inputs] - [InputSettings] The updated input settings.
     */
    @Serializable
    @SerialName("inputs-updated")
    public data class InputsUpdated(val inputs: InputSettings) : DailyEventBase() {
        override fun visit(visitor: DailyEventVisitor) {
            visitor.onInputsUpdated(inputs)
        }
    }

    /**
     * Reads any JSON element as a string holding its JSON text
     */
    public object JsonAsStringSerializer: JsonTransformingSerializer<String>(String.serializer()) {
        /**
         * The element's JSON text becomes a string value, so {"a":1} reads as the string
         * "{\"a\":1}". Writing is not transformed, so that string is written back as a quoted JSON
         * string, not as an object.
         */
        override fun transformDeserialize(element: JsonElement): JsonElement = JsonPrimitive(element.toString())
    }

    /**
     * The "action" value "live-stream-error" selects this class; streamId is decoded through
     * StreamIdSerializer rather than StreamId's own serializer.
     */
    @Serializable
    @SerialName("live-stream-error")
    public data class LiveStreamError(
        @Serializable(with = StreamIdSerializer::class)
        val streamId: StreamId,
        val message: String,
    ) : DailyEventBase() {
        override fun visit(visitor: DailyEventVisitor) {
            visitor.onLiveStreamError(streamId, message)
        }
    }

    /**
     * A live stream has started.
     */
    @Serializable
    @SerialName("live-stream-started")
    public data class LiveStreamStarted(
        val status: LiveStreamStatus,
    ) : DailyEventBase() {
        override fun visit(visitor: DailyEventVisitor) {
            visitor.onLiveStreamStarted(status)
        }
    }

}
