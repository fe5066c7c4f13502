package org.obvivio.field

import org.json.JSONObject

/** The objects of the array [key] in [json]; none when either is missing. */
fun rows(json: JSONObject?, key: String): List<JSONObject> =
    json?.optJSONArray(key)?.let { array -> List(array.length()) { array.getJSONObject(it) } }.orEmpty()
