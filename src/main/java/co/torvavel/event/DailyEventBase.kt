/*
 * Models call events that arrive as JSON, decoded with kotlinx.serialization. The "action" key is
 * matched against each nested subclass's SerialName to choose the class, and the remaining keys
 * fill that class's properties. Every subclass implements visit to hand its fields to one matching
 * DailyEventVisitor callback, so consumers handle events by implementing the visitor rather than
 * by checking types. Most events pass their fields through unchanged. The network-status,
 * network-stats, participant-counts and transcription-message events first bundle their fields
 * into a model object. Stream IDs, participant IDs and profile keys are read through the custom
 * serializers named on those fields.
 */
package co.torvavel.event

import co.torvavel.model.AvailableDevices
import co.torvavel.model.CallConfiguration
import co.torvavel.model.CallState
import co.torvavel.model.DailyJsonElement
import co.torvavel.model.DetailedNetworkStats
import co.torvavel.model.NetworkConnectionEventType
import co.torvavel.model.NetworkConnectionStatusUpdate
import co.torvavel.model.NetworkConnectionType
import co.torvavel.model.NetworkStats
import co.torvavel.model.Participant
import co.torvavel.model.ParticipantCounts
import co.torvavel.model.ParticipantId
import co.torvavel.model.ParticipantLeftReason
import co.torvavel.model.RequestError
import co.torvavel.model.RequestId
import co.torvavel.model.Threshold
import co.torvavel.model.livestream.LiveStreamStatus
import co.torvavel.model.recording.RecordingStatus
import co.torvavel.model.streaming.StreamId
import co.torvavel.model.transcription.TranscriptionMessageData
import co.torvavel.model.transcription.TranscriptionStatus
import co.torvavel.settings.InputSettings
import co.torvavel.settings.PublishingSettings
import co.torvavel.settings.subscription.MediaSubscriptionSettings
import co.torvavel.settings.subscription.SubscriptionProfile
import co.torvavel.settings.subscription.SubscriptionSettings
import co.torvavel.util.PeerIdSerializer
import co.torvavel.util.ProfileSerializer
import co.torvavel.util.StreamIdSerializer
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonClassDiscriminator
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonTransformingSerializer

// Call events; the "action" field of the JSON selects the concrete event type.
@Serializable
@JsonClassDiscriminator("action")
sealed class DailyEventBase {
    /**
     * Double dispatch: callers hold a DailyEventBase and call visit, and the subclass picks the
     * visitor method, so adding a subclass means adding a matching visitor callback.
     */
    abstract fun visit(visitor: DailyEventVisitor)

    /**
     * The participant defaults to null, so the event decodes even when the JSON has no participant
     * key.
     */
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
     * msgData is optional and may hold any JSON shape, but from has no default, so a message
     * without a from key fails to decode.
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

    /**
     * Identifies an error.
     * @param message The error message.
     */
    @Serializable
    @SerialName("error")
    data class Error(val message: String) : DailyEventBase() {
        /**
         * Forwards only the message text, because this event carries no other fields.
         */
        override fun visit(visitor: DailyEventVisitor) {
            visitor.onError(message)
        }
    }

    /**
     * Identifies an update to the available devices.
     * @param availableDevices The new available devices.
     */
    @Serializable
    @SerialName("available-devices-updated")
    data class AvailableDevicesUpdated(val availableDevices: AvailableDevices) : DailyEventBase() {
        override fun visit(visitor: DailyEventVisitor) {
            visitor.onAvailableDevicesUpdated(availableDevices)
        }
    }

    /**
     * Identifies an update to the state of the call.
     * @param state The new state of the call.
     * @param callConfiguration The configuration of the call, if any.
     */
    @Serializable
    @SerialName("call-state-updated")
    data class CallStateUpdated(val state: CallState, val callConfiguration: CallConfiguration?) : DailyEventBase() {
        /**
         * callConfiguration is nullable but has no default, so with default Json settings its key
         * must be present, even if its value is null.
         */
        override fun visit(visitor: DailyEventVisitor) {
            visitor.onCallStateUpdated(state, callConfiguration)
        }
    }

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
        /**
         * All three fields are required, and each is passed to the visitor in declaration order.
         */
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
        /**
         * Forwards the whole InputSettings object as decoded, without splitting it into parts.
         */
        override fun visit(visitor: DailyEventVisitor) {
            visitor.onInputsUpdated(inputs)
        }
    }

    /**
     * Reads any JSON element as a string holding its JSON text
     */
    public object JsonAsStringSerializer: JsonTransformingSerializer<String>(String.serializer()) {
        /**
         * Reads any element, such as {"a":1}, and re-encodes its JSON text as a string primitive,
         * so String.serializer() then yields the string {"a":1}.
         */
        override fun transformDeserialize(element: JsonElement): JsonElement = JsonPrimitive(element.toString())
    }

    /**
     * StreamIdSerializer reads the streamId, so the visitor receives a StreamId rather than the
     * raw JSON value.
     */
    @Serializable
    @SerialName("live-stream-error")
    public data class LiveStreamError(
        @Serializable(with = StreamIdSerializer::class)
        val streamId: StreamId,
        val message: String,
    ) : DailyEventBase() {
        /**
         * Both fields are passed as decoded, with no check on the message.
         */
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
        /**
         * The whole LiveStreamStatus is forwarded, rather than only its stream ID as in the stop,
         * error and warning events.
         */
        override fun visit(visitor: DailyEventVisitor) {
            visitor.onLiveStreamStarted(status)
        }
    }

    /**
     * Carries only the stream ID, read through StreamIdSerializer.
     */
    @Serializable
    @SerialName("live-stream-stopped")
    data class LiveStreamStopped(
        @Serializable(with = StreamIdSerializer::class)
        val streamId: StreamId,
    ) : DailyEventBase()

    {
        /**
         * Forwards only the stream ID, because the stop event has no message or status.
         */
        override fun visit(visitor: DailyEventVisitor) {
            visitor.onLiveStreamStopped(streamId)
        }
    }

    /**
     * Same shape as LiveStreamError, but routed to a separate visitor callback so that warnings
     * and errors can be handled apart.
     */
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
     * audioLevel is a required Float, with no range check in this class.
     */
    @Serializable
    @SerialName("local-audio-level")
    data class LocalAudioLevel(val audioLevel: Float) : DailyEventBase()
    {
        override fun visit(visitor: DailyEventVisitor) {
            visitor.onLocalAudioLevel(audioLevel)
        }
    }

    /**
     * Empty companion, which gives a place for DailyEventBase.serializer() and lets extension
     * functions be declared on DailyEventBase.Companion.
     */
    companion object

    /**
     * Internal, so code outside the module only sees this event through the
     * NetworkConnectionStatusUpdate handed to the visitor.
     */
    @Serializable
    @SerialName("network-connection-status-updated")
    internal data class NetworkConnectionStatusUpdated(
        val connection: NetworkConnectionType,
        val event: NetworkConnectionEventType,
    ) : DailyEventBase() {
        /**
         * Wraps both fields into one NetworkConnectionStatusUpdate, so the visitor receives a
         * single public value.
         */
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
     * The fields are var, and visit reads their values when it runs, so any change made before
     * visiting is what the visitor sees.
     */
    @Serializable
    @SerialName("network-stats-updated")
    internal data class NetworkStatsUpdated(
        var stats: DetailedNetworkStats,
        var quality: Int,
        var threshold: Threshold,
        var previousThreshold: Threshold? = null,
    ) : DailyEventBase() {
        /**
         * Builds a new NetworkStats on every visit, with previousThreshold left null when the JSON
         * omitted it.
         */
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

    @Serializable
    @SerialName("participant-joined")
    public data class ParticipantJoined(public val participant: Participant) : DailyEventBase() {
        /**
         * Forwards the joined participant as decoded.
         */
        override fun visit(visitor: DailyEventVisitor) {
            visitor.onParticipantJoined(participant)
        }
    }

    /**
     * Both the participant and the leftReason are required keys.
     */
    @Serializable
    @SerialName("participant-left")
    public data class ParticipantLeft(
        public val participant: Participant,
        public val leftReason: ParticipantLeftReason
    ) : DailyEventBase() {
        /**
         * Passes the reason alongside the participant, so the visitor can tell why the participant
         * left.
         */
        override fun visit(visitor: DailyEventVisitor) {
            visitor.onParticipantLeft(participant, leftReason)
        }
    }

    /**
     * The JSON keys are "hidden" and "present", which map to the longer property names.
     */
    @Serializable
    @SerialName("participant-counts-updated")
    public data class ParticipantCountsUpdated(
        @SerialName("hidden")
        public var hiddenParticipants: Int,
        @SerialName("present")
        public var presentParticipants: Int
    ) : DailyEventBase() {
        /**
         * The argument order is present first, then hidden. For example, {"hidden":2,"present":5}
         * gives ParticipantCounts(5, 2).
         */
        override fun visit(visitor: DailyEventVisitor) {
            visitor.onParticipantCountsUpdated(ParticipantCounts(presentParticipants, hiddenParticipants))
        }
    }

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
         * Forwards the full updated participant object, not only the fields that changed.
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
        /**
         * Forwards the full PublishingSettings object as decoded.
         */
        override fun visit(visitor: DailyEventVisitor) {
            visitor.onPublishingUpdated(publishing)
        }
    }

    /**
     * The streamId is read through StreamIdSerializer, the same as in the live-stream events.
     */
    @Serializable
    @SerialName("recording-error")
    data class RecordingError(
        @Serializable(StreamIdSerializer::class)
        val streamId: StreamId,
        val message: String
    ) : DailyEventBase() {
        /**
         * Passes the stream ID together with the error text.
         */
        override fun visit(visitor: DailyEventVisitor) {
            visitor.onRecordingError(streamId, message)
        }
    }

    /**
     * A recording has started.
     * @property status status of the recording that just started.
     */
    @Serializable
    @SerialName("recording-started")
    public data class RecordingStarted
    /**
     * Because the constructor is internal, only this module can create the event, while the status
     * stays publicly readable.
     */
    internal constructor(public val status: RecordingStatus) : DailyEventBase() {
        // An expression body, which returns whatever the visitor callback returns.
        override fun visit(visitor: DailyEventVisitor) = visitor.onRecordingStarted(status)
    }

    /**
     * A recording has stopped.
     * @property streamId stream ID associated with the recording that just stopped.
     */
    @Serializable
    @SerialName("recording-stopped")
    public data class RecordingStopped
    /**
     * Internal constructor, with a public stream ID read through StreamIdSerializer.
     */
    internal constructor(
        @Serializable(with = StreamIdSerializer::class) public val streamId: StreamId
    ) : DailyEventBase() {
        // Forwards only the stream ID of the recording that stopped.
        override fun visit(visitor: DailyEventVisitor) = visitor.onRecordingStopped(streamId)
    }

    /**
     * Remote participants audio levels have been received.
     * @property participantsAudioLevel map of remote participant ID to audio level.
     */
    @Serializable
    @SerialName("remote-participants-audio-level")
    public data class RemoteParticipantsAudioLevel
    /**
     * JSON object keys are strings, so PeerIdSerializer turns each key into a ParticipantId, and
     * each value is read as a Float.
     */
    internal constructor(
        public val participantsAudioLevel:
        Map<@Serializable(with = PeerIdSerializer::class) ParticipantId, Float>
    ) : DailyEventBase() {

        // Forwards the whole map at once, rather than making one call per participant.
        override fun visit(visitor: DailyEventVisitor) = visitor.onRemoteParticipantsAudioLevel(participantsAudioLevel)
    }

    /**
     * Ties a result to its request through requestId. Both outcome fields default to null, and
     * both are passed on for the visitor to inspect.
     */
    @Serializable
    @SerialName("request-completed")
    data class RequestCompleted(
        val requestId: RequestId,
        val requestError: RequestError? = null,
        val requestSuccess: JsonElement? = null
    ) : DailyEventBase() {
        /**
         * Passes the error and the success payload unchanged, so either one may be null.
         */
        override fun visit(visitor: DailyEventVisitor) {
            visitor.onRequestCompleted(requestId, requestError, requestSuccess)
        }
    }

    /**
     * Each key of the JSON object is turned into a SubscriptionProfile, and each value into
     * MediaSubscriptionSettings.
     */
    @Serializable
    @SerialName("subscription-profiles-updated")
    data class SubscriptionProfilesUpdated(
        // Profile keys are written with ProfileSerializer.
        val profiles: Map<@Serializable(with = ProfileSerializer::class) SubscriptionProfile, MediaSubscriptionSettings>
    ) : DailyEventBase() {
        /**
         * Forwards the whole map of profiles.
         */
        override fun visit(visitor: DailyEventVisitor) =
            visitor.onSubscriptionProfilesUpdated(profiles)
    }

    /**
     * Keys are participant IDs read through PeerIdSerializer, and each value is that participant's
     * SubscriptionSettings.
     */
    @Serializable
    @SerialName("subscriptions-updated")
    data class SubscriptionsUpdated(
        val subscriptions: Map<@Serializable(with = PeerIdSerializer::class) ParticipantId, SubscriptionSettings>
    ) : DailyEventBase() {
        /**
         * Forwards the whole map, keyed by participant.
         */
        override fun visit(visitor: DailyEventVisitor) =
            visitor.onSubscriptionsUpdated(subscriptions)
    }

    @Serializable
    @SerialName("transcription-error")
    data class TranscriptionError(val message: String) : DailyEventBase() {
        /**
         * Passes only the error text.
         */
        override fun visit(visitor: DailyEventVisitor) =
            visitor.onTranscriptionError(message)
    }

    /**
     * timestamp is kept as a string rather than parsed, and rawResponse is optional, defaulting to
     * null.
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
         * Packs all four fields into one TranscriptionMessageData before calling the visitor.
         */
        override fun visit(visitor: DailyEventVisitor) =
            visitor.onTranscriptionMessage(TranscriptionMessageData(participantId, text, timestamp, rawResponse))
    }

    /**
     * Internal event that carries the full TranscriptionStatus.
     */
    @Serializable
    @SerialName("transcription-started")
    internal data class TranscriptionStarted(
        val status: TranscriptionStatus,
    ) : DailyEventBase() {
        /**
         * Forwards the status unchanged.
         */
        override fun visit(visitor: DailyEventVisitor) =
            visitor.onTranscriptionStarted(status)
    }

    /**
     * updatedBy is nullable but has no default, while stoppedByError is a required boolean.
     */
    @Serializable
    @SerialName("transcription-stopped")
    internal data class TranscriptionStopped(
        @Serializable(with = PeerIdSerializer::class)
        val updatedBy: ParticipantId?,
        val stoppedByError: Boolean,
    ) : DailyEventBase() {
        /**
         * Passes who stopped the transcription, which may be null, together with whether an error
         * caused the stop.
         */
        override fun visit(visitor: DailyEventVisitor) =
            visitor.onTranscriptionStopped(updatedBy, stoppedByError)
    }
}
