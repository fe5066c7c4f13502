/*
 * Stand-in of the native call core (its JNI library can't be had): JSON helpers of the stand-in,
 * and the rules by which it applies settings updates.
 */
package co.torvavel

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Any of null, strings, numbers, booleans, lists, maps and JSON elements, as JSON. */
internal fun json(value: Any?): JsonElement = when (value) {
    null -> JsonNull
    is JsonElement -> value
    is String -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    is Enum<*> -> JsonPrimitive(value.name)
    is Map<*, *> -> JsonObject(value.entries.associate { (k, v) -> k.toString() to json(v) })
    is Iterable<*> -> JsonArray(value.map { json(it) })
    else -> JsonPrimitive(value.toString())
}

internal fun obj(vararg fields: Pair<String, Any?>) = json(mapOf(*fields)) as JsonObject

internal fun JsonObject.with(vararg fields: Pair<String, Any?>) = JsonObject(this + fields.associate { (k, v) -> k to json(v) })

internal fun JsonObject.without(key: String) = JsonObject(this - key)

internal fun JsonElement?.obj(key: String) = (this as? JsonObject)?.get(key) as? JsonObject

internal fun JsonElement?.str(key: String) = ((this as? JsonObject)?.get(key) as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content

internal fun JsonElement?.bool(key: String) = str(key)?.toBooleanStrictOrNull()

private val stateKeys = listOf("isEnabled", "isPublishing", "subscriptionState")

/**
 * Applies an update, as UpdateSerializer writes it, to current settings. null changes nothing,
 * "fromDefaults" restores the default, and objects apply field by field. A bare value given for
 * an object sets its state (isEnabled, isPublishing or subscriptionState); an object without one
 * passes it on to each object inside it. Map entries that are missing start from the default
 * under their key, else under "*".
 */
internal fun applyUpdate(current: JsonElement?, update: JsonElement?, defaults: JsonElement?): JsonElement? {
    if (update == null || update is JsonNull) return current
    if (update is JsonPrimitive && update.isString && update.content == "fromDefaults") return defaults
    val base = current ?: defaults
    if (base is JsonObject) {
        if (update is JsonObject) {
            return JsonObject(base + update.mapValues { (key, value) ->
                val fieldDefault = (defaults as? JsonObject)?.let { it[key] ?: it["*"] }
                applyUpdate(base[key] ?: fieldDefault, value, fieldDefault) ?: JsonNull
            })
        }
        if (update is JsonPrimitive) {
            stateKeys.firstOrNull { it in base }?.let { return JsonObject(base + (it to update)) }
            return JsonObject(base.mapValues { (key, value) ->
                if (value is JsonObject) applyUpdate(value, update, defaults.obj(key)) ?: value else value
            })
        }
    }
    return update
}
