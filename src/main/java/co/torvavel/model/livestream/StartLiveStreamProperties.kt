/*
 * Serializable request parameters for starting a live stream toward the given endpoints.
 */
package co.torvavel.model.livestream

import co.torvavel.model.streaming.StreamId
import co.torvavel.model.streaming.StreamingSettings
import co.torvavel.util.StreamIdSerializer
import kotlinx.serialization.Serializable

/**
 * Nullable fields lack defaults, so callers must pass them explicitly, even as null.
 */
@Serializable
data class StartLiveStreamProperties(
    val endpoints: LiveStreamEndpoints,
    val streamingSettings: StreamingSettings?,
    @Serializable(with = StreamIdSerializer::class)
    val streamId: StreamId?,
    val forceNew: Boolean?
)
