package org.obvivio.field

import org.json.JSONObject

// TEMPORARY until issue 4 part two (JSONObject.rows) and issue 5 (rows) land.
fun rows(json: JSONObject?, key: String): List<JSONObject> =
    json?.optJSONArray(key)?.let { array -> List(array.length()) { array.getJSONObject(it) } }.orEmpty()
@JvmName("rowsOf") fun JSONObject.rows(key: String): List<JSONObject> = rows(this, key)
