package org.obvivio.field

import org.json.JSONObject

/** The objects of the array [key] in [json]; none when either is missing. */
fun rows(json: JSONObject?, key: String): List<JSONObject> =
    json?.optJSONArray(key)?.let { array -> List(array.length()) { array.getJSONObject(it) } }.orEmpty()

/** The first of [keys] this object holds, as a number; 0 when it holds none. */
fun JSONObject.number(vararg keys: String): Int = keys.firstOrNull { has(it) }?.let { getInt(it) } ?: 0
