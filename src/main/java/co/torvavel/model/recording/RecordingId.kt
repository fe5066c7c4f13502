/*
 * Wraps a UUID as a distinct recording identifier type.
 */
package co.torvavel.model.recording

import co.torvavel.util.RecordingIdSerializer
import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * Encoding and decoding are handled by RecordingIdSerializer.
 */
@Serializable(with = RecordingIdSerializer::class)
data class RecordingId(val id: UUID)
