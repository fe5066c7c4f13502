package co.torvavel.util

import kotlinx.serialization.json.JsonElement

/**
 * A value that UpdateSerializer writes as the JSON it makes itself.
 */
interface CustomJsonSerialize {
    fun toJson(): JsonElement
}
