/*
 * Reads and writes the Null variant as a literal JSON null. Decoding accepts only a null token and
 * fails on anything else, while encoding always emits null.
 */
package co.torvavel.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object DailyJsonElementNullSerializer : KSerializer<DailyJsonElement.Null> {
  override val descriptor: SerialDescriptor
    get() = PrimitiveSerialDescriptor("DailyJsonElement.Null", PrimitiveKind.STRING)

  override fun deserialize(decoder: Decoder): DailyJsonElement.Null {
    // The mark is true for any non-null token, such as "x" or 0, which raises an error instead of
    // yielding Null.
    if (decoder.decodeNotNullMark()) {
      throw RuntimeException("Expecting 'null'")
    } else {
      // Consumes the null token so the decoder moves past it.
      decoder.decodeNull()
    }
    return DailyJsonElement.Null
  }

  override fun serialize(encoder: Encoder, value: DailyJsonElement.Null) {
    encoder.encodeNull()
  }
}
