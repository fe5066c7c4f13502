/*
 * Converts a RecordingId to and from UUID text. Decoding goes through UUIDSerializer, while
 * encoding writes the id's toString text directly.
 */
package co.torvavel.util

import co.torvavel.model.recording.RecordingId
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object RecordingIdSerializer: KSerializer<RecordingId> {
    override val descriptor: SerialDescriptor = UUIDSerializer.descriptor

    override fun deserialize(decoder: Decoder): RecordingId {
        // Any error in the UUID text comes from UUIDSerializer, before a RecordingId is built.
        return RecordingId(decoder.decodeSerializableValue(UUIDSerializer))
    }

    override fun serialize(encoder: Encoder, value: RecordingId) {
        encoder.encodeString(value.id.toString())
    }

}
