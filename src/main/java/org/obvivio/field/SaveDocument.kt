/*
 * Submits the pending document as SignedAttendance evidence and clears it only after save returns.
 */
package org.obvivio.field

import androidx.compose.runtime.MutableState
import org.json.JSONArray
import org.json.JSONObject

/**
 * A null document throws before save is called; if save throws, the state is kept.
 */
suspend fun saveDocument(save: suspend (JSONObject) -> Unit, document: MutableState<JSONObject?>) =
    save(
        JSONObject()
            .put("evidenceType", "SignedAttendance")
            .put("attachments", JSONArray().put(document.value!!)),
    ).also { document.value = null }
