/*
 * Wraps a UUID as a participant key that is serialized through PeerIdSerializer and ordered by its
 * UUID.
 */
package co.torvavel.model

import co.torvavel.util.PeerIdSerializer
import kotlinx.serialization.Serializable
import java.util.UUID

@Serializable(with = PeerIdSerializer::class)
data class ParticipantId(
    val uuid: UUID,
) : Comparable<ParticipantId> {
    /**
     * UUID.compareTo compares the high and then the low 64 bits as signed longs, so this order can
     * differ from string order.
     */
    override fun compareTo(other: ParticipantId): Int {
        return this.uuid.compareTo(other.uuid)
    }
}
