/*
 * Converts between a JSON array and DailyJsonElement.Array by handing the wrapped list to a list
 * serializer whose element serializer is DailyJsonElement's own, so nested arrays and objects
 * recurse through it.
 */
package co.torvavel.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object DailyJsonElementArraySerializer : KSerializer<DailyJsonElement.Array> {
  private val listSerializer = ListSerializer(DailyJsonElement.serializer())
  /**
   * Reusing the list descriptor lets the format treat the value as an ordinary list.
   */
  override val descriptor: SerialDescriptor by listSerializer::descriptor
  override fun deserialize(decoder: Decoder) =
    DailyJsonElement.Array(listSerializer.deserialize(decoder))

  override fun serialize(encoder: Encoder, value: DailyJsonElement.Array) {
    listSerializer.serialize(encoder, value.value)
  }
}
