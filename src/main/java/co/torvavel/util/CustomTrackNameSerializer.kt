/*
 * Writes a CustomTrackName as its bare name string and rebuilds one from a decoded string, so it
 * appears as a plain string value.
 */
package co.torvavel.util

import co.torvavel.model.customtrack.CustomTrackName
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

internal object CustomTrackNameSerializer : KSerializer<CustomTrackName> {
    /**
     * The STRING primitive kind tells formats to treat the value as a single string, not as an
     * object.
     */
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("CustomTrackId", PrimitiveKind.STRING)

    override fun deserialize(decoder: Decoder): CustomTrackName {
        return CustomTrackName(decoder.decodeString())
    }

    override fun serialize(encoder: Encoder, value: CustomTrackName) {
        encoder.encodeString(value.name)
    }
}
