/*
 * Converts between a JSON object and DailyJsonElement.Object by delegating to a map serializer
 * with string keys and DailyJsonElement values, so each nested value recurses through the
 * interface-level serializer.
 */
package co.torvavel.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object DailyJsonElementObjectSerializer : KSerializer<DailyJsonElement.Object> {
  private val mapSerializer =
    MapSerializer(DailyJsonElementObjectKeySerializer, DailyJsonElement.serializer())
  /**
   * Sharing the map descriptor lets the format treat the value as a plain map, e.g. {"a":1}
   * decodes to one entry under key a.
   */
  override val descriptor: SerialDescriptor by mapSerializer::descriptor
  override fun deserialize(decoder: Decoder) =
    DailyJsonElement.Object(mapSerializer.deserialize(decoder))

  override fun serialize(encoder: Encoder, value: DailyJsonElement.Object) {
    mapSerializer.serialize(encoder, value.value)
  }
}
