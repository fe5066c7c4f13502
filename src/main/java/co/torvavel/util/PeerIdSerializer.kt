/*
 * Maps a ParticipantId to and from its UUID, using UUIDSerializer's descriptor. Decoding goes
 * through UUIDSerializer, while encoding writes the uuid's toString text directly.
 */
package co.torvavel.util

import co.torvavel.model.ParticipantId
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

internal object PeerIdSerializer : KSerializer<ParticipantId> {
    override val descriptor: SerialDescriptor = UUIDSerializer.descriptor

    override fun deserialize(decoder: Decoder): ParticipantId {
        // Checking and parsing the UUID are left to UUIDSerializer.
        val id = decoder.decodeSerializableValue(UUIDSerializer)
        return ParticipantId(id)
    }

    override fun serialize(encoder: Encoder, value: ParticipantId) {
        encoder.encodeString(value.uuid.toString())
    }
}
