package co.torvavel.model.transcription

import co.torvavel.model.ParticipantId
import co.torvavel.util.PeerIdSerializer
import kotlinx.serialization.Serializable

/**
 * A running transcription: who started it and with which settings.
 */
@Serializable
data class TranscriptionStatus(
    @Serializable(with = PeerIdSerializer::class)
    val startedBy: ParticipantId? = null,
    val language: String? = null,
    val model: String? = null,
)
