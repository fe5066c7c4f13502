package co.torvavel.event

import co.torvavel.model.ParticipantId
import co.torvavel.model.recording.RecordingStatus
import co.torvavel.model.streaming.StreamId
import co.torvavel.util.PeerIdSerializer
import co.torvavel.util.StreamIdSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

/**
 * Base class of all the Daily events.
 */
@Serializable
@JsonClassDiscriminator("action")
public sealed class DailyEventBase {

    /**
     * A recording has started.
     * @property status status of the recording that just started.
     */
    @Serializable
    @SerialName("recording-started")
    public data class RecordingStarted
    /**
     * Decoding picks this class when the JSON "action" field equals its SerialName; the internal
     * constructor keeps creation inside this module.
     */
    internal constructor(public val status: RecordingStatus) : DailyEventBase() {
        override fun visit(visitor: DailyEventVisitor) = visitor.onRecordingStarted(status)
    }

    /**
     * A recording has stopped.
     * @property streamId stream ID associated with the recording that just stopped.
     */
    @Serializable
    @SerialName("recording-stopped")
    public data class RecordingStopped
    internal constructor(
        @Serializable(with = StreamIdSerializer::class) public val streamId: StreamId
    ) : DailyEventBase() {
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
     * Map keys go through PeerIdSerializer, not the default ParticipantId serializer.
     */
    internal constructor(
        public val participantsAudioLevel:
        Map<@Serializable(with = PeerIdSerializer::class) ParticipantId, Float>
    ) : DailyEventBase() {

        override fun visit(visitor: DailyEventVisitor) = visitor.onRemoteParticipantsAudioLevel(participantsAudioLevel)
    }

    /**
     * Each subclass passes its payload to the single visitor callback for its type, so every new
     * subclass must override this.
     */
    public abstract fun visit(visitor: DailyEventVisitor)
}
