package co.torvavel.model.recording

import co.torvavel.model.streaming.StreamId
import co.torvavel.model.streaming.StreamingSettings
import kotlinx.serialization.Serializable

/**
 * No field has a default, so callers must pass all three, even as null.
 */
@Serializable
data class StartRecordingProperties(
    val streamingSettings: StreamingSettings?,
    // sent only when streaming services is self-hosted,
    val instanceId: StreamId?,
    // Whether to create a new instance or use an existing one
    // Ignored is if instanceId is given
    val forceNew: Boolean?
)
