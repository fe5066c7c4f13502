/*
 * Serializes StreamId as a plain UUID string. Decoding delegates to UUIDSerializer and wraps the
 * result, while encoding writes the same string form directly.
 */
package co.torvavel.util

import co.torvavel.model.streaming.StreamId

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

internal object StreamIdSerializer : KSerializer<StreamId> {
    /**
     * Shares the UUID descriptor, since the wire form is identical.
     */
    override val descriptor: SerialDescriptor = UUIDSerializer.descriptor

    override fun deserialize(decoder: Decoder): StreamId {
        return StreamId(decoder.decodeSerializableValue(UUIDSerializer))
    }

    override fun serialize(encoder: Encoder, value: StreamId) {
        encoder.encodeString(value.id.toString())
    }
}
