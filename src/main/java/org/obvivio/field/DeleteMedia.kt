/*
 * Sends the media's slot and path to the delete callback, then clears the removing state once it
 * returns.
 */
package org.obvivio.field

import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun deleteMedia(delete: suspend (JSONObject) -> Unit, media: JSONObject, removing: MutableState<JSONObject?>) = delete(JSONObject().put("slot", media.optString("slot")).put("path", media.optString("path"))).also { removing.value = null }
