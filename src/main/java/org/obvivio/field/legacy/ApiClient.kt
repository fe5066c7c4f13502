package org.obvivio.field.legacy

import org.json.JSONArray
import org.json.JSONObject

/**
 * A missing array gives an empty list; an absent countryName becomes India.
 */
fun JSONObject.districts(): List<District> { val rows = optJSONArray("districts") ?: JSONArray(); return List(rows.length()) { i -> rows.getJSONObject(i).run { District(getInt("districtId"), getString("districtName"), optString("stateName"), optString("countryName", "India")) } } }
