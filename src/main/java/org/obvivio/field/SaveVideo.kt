/*
 * Submits the pending video as Video evidence and clears it after save returns.
 */
package org.obvivio.field

import androidx.compose.runtime.MutableState
import org.json.JSONArray
import org.json.JSONObject

/**
 * A null video throws before save runs.
 */
suspend fun saveVideo(save: suspend (JSONObject) -> Unit, video: MutableState<JSONObject?>) = save(JSONObject().put("evidenceType", "Video").put("attachments", JSONArray().put(video.value!!))).also { video.value = null }
