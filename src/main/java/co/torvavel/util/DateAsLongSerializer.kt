/*
 * Maps java.util.Date to and from a primitive long of epoch milliseconds.
 */
package co.torvavel.util

import java.util.Date
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * A date as its milliseconds since the epoch.
 */
internal object DateAsLongSerializer : KSerializer<Date> {
    /**
     * Declared as LONG so formats write a plain number; decoding 1000 gives one second past the
     * epoch.
     */
    override val descriptor = PrimitiveSerialDescriptor("DateAsLong", PrimitiveKind.LONG)

    override fun deserialize(decoder: Decoder) = Date(decoder.decodeLong())

    override fun serialize(encoder: Encoder, value: Date) = encoder.encodeLong(value.time)
}
