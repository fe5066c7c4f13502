/*
 * Reads and writes object keys as plain strings, passing each one straight to the decoder or
 * encoder. The object serializer uses it as its map key serializer, so every key is a string.
 */
package co.torvavel.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object DailyJsonElementObjectKeySerializer : KSerializer<kotlin.String> {
  /**
   * A new primitive descriptor is built on each access.
   */
  override val descriptor: SerialDescriptor
    get() = PrimitiveSerialDescriptor("DailyJsonElement.Object.Key", PrimitiveKind.STRING)

  override fun deserialize(decoder: Decoder): kotlin.String = decoder.decodeString()

  override fun serialize(encoder: Encoder, value: kotlin.String) {
    encoder.encodeString(value)
  }
}
