package co.torvavel.model.recording

import co.torvavel.model.ParticipantId
import co.torvavel.model.streaming.StreamId
import co.torvavel.model.streaming.StreamingLayout
import kotlinx.serialization.Serializable

// The status of recording we want to keep.
@Serializable
data class RecordingStatus(
    val recordingId: RecordingId?,
    // The session ID of the participant that started the recording
    // in case recording is started client-side: if it's null,
    // server-side recording was started
    // from the public API
    val startedBy: ParticipantId? = null,
    // the layout target to be used
    // if recording is started client-side
    val layout: StreamingLayout? = null,

    // The streamId of the running composite instance
    val streamId: StreamId
)
