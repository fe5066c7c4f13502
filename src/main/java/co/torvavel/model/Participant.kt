/*
 * Serializable participant record whose id is encoded through PeerIdSerializer; media falls back
 * to null when not given.
 */
package co.torvavel.model

import co.torvavel.util.PeerIdSerializer
import kotlinx.serialization.Serializable

@Serializable
data class Participant(
    @Serializable(with = PeerIdSerializer::class) val id: ParticipantId,
    val info: Info,
    val media: Media? = null,
) {
}
