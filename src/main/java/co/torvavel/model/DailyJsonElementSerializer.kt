/*
 * Chooses which DailyJsonElement subtype decodes a JSON element by looking at its JSON shape, so
 * arrays, objects, null, strings, numbers and booleans each decode into their matching case.
 */
package co.torvavel.model

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonContentPolymorphicSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull

internal object DailyJsonElementSerializer :
  JsonContentPolymorphicSerializer<DailyJsonElement>(DailyJsonElement::class) {
  override fun selectDeserializer(element: JsonElement): DeserializationStrategy<DailyJsonElement> {
    return when (element) {
      is JsonArray -> DailyJsonElement.Array.serializer()
      is JsonObject -> DailyJsonElement.Object.serializer()
      is JsonPrimitive -> when {
        // JsonNull is itself a JsonPrimitive, so it has to be checked before the string and
        // numeric tests.
        element is JsonNull -> DailyJsonElement.Null.serializer()
        element.isString -> DailyJsonElement.String.serializer()
        // Unquoted literals such as 3 or 1.5e2 parse as doubles, while true and false fail that
        // parse and fall through to the boolean test. Any literal that passes neither test throws.
        element.doubleOrNull != null -> DailyJsonElement.Number.serializer()
        element.booleanOrNull != null -> DailyJsonElement.Boolean.serializer()
        else -> throw RuntimeException("Unknown type: $element")
      }
    }
  }
}
