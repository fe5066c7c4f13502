/*
 * Saves each selected photo as separate Photo evidence and drops it from the selection once saved.
 */
package org.obvivio.field

import androidx.compose.runtime.MutableState
import org.json.JSONArray
import org.json.JSONObject

suspend fun saveSelectedPhotos(save: suspend (JSONObject) -> Unit, selected: MutableState<List<JSONObject>>) {
    // The loop runs over a copy because the state is reassigned inside it.
    for (photo in selected.value.toList()) { save(JSONObject().put("evidenceType", "Photo").put("attachments", JSONArray().put(photo))); selected.value = selected.value.minus(photo) }
}
