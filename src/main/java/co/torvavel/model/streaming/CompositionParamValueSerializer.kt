/*
 * Picks the CompositionParamValue variant to decode by inspecting the raw JSON primitive, since
 * the payload carries no type tag.
 */
package co.torvavel.model.streaming

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.JsonContentPolymorphicSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonPrimitive

object CompositionParamValueSerializer : JsonContentPolymorphicSerializer<CompositionParamValue>(CompositionParamValue::class) {
  override fun selectDeserializer(element: JsonElement): DeserializationStrategy<CompositionParamValue> {
    // Objects and arrays fail here because jsonPrimitive accepts only primitives.
    val primitive = element.jsonPrimitive
    return when {
      // Checked first so quoted text such as "true" or "1.5" stays a String.
      primitive.isString -> CompositionParamValue.String.serializer()
      primitive.doubleOrNull != null -> CompositionParamValue.Number.serializer()
      // Unquoted true or false reach here; a JSON null matches no branch and throws.
      primitive.booleanOrNull != null -> CompositionParamValue.Boolean.serializer()
      else -> throw RuntimeException("Cannot deserialize primitive: $primitive")
    }
  }
}
