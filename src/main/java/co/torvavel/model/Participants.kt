/*
 * Serializable roster: the local participant plus a map of participants keyed by ParticipantId,
 * whose keys go through PeerIdSerializer.
 */
package co.torvavel.model

import co.torvavel.util.PeerIdSerializer
import kotlinx.serialization.Serializable

@Serializable
data class Participants(
    val local: Participant,
    val all: Map<@Serializable(with = PeerIdSerializer::class) ParticipantId, Participant>
)
