/*
 * Holds one transcribed text fragment with its speaker, a timestamp string and an optional raw
 * response map, reading the participant id through a custom serializer.
 */
package co.torvavel.model.transcription

import co.torvavel.model.DailyJsonElement
import co.torvavel.model.ParticipantId
import co.torvavel.util.PeerIdSerializer
import kotlinx.serialization.Serializable

@Serializable
data class TranscriptionMessageData(
    @Serializable(with = PeerIdSerializer::class)
    val participantId: ParticipantId,
    val text: String,
    val timestamp: String,
    val rawResponse: Map<String, DailyJsonElement>?,
)
