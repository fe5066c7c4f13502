/*
 * Fetches an older page of a support ticket's logs, merges it with the logs already held, and
 * caches the merged ticket. The response supplies every field except logs, and the result goes to
 * the draft state before the database.
 */
package org.obvivio.field

import android.app.Activity

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.obvivio.field.data.FieldApiClient
import org.obvivio.field.data.FieldDatabase
import org.obvivio.field.data.Programme
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun loadSupportTicket(
    id: Int,
    detail: MutableState<JSONObject?>,
    activity: Activity,
    api: FieldApiClient,
    targetProgramme: Programme,
    cachedAt: MutableLongState,
    db: FieldDatabase,
    owner: String
) {
    // detail must already hold a loaded ticket, or the !! throws; its nextBeforeLogId picks the
    // page to fetch.
    val head = supportRequest(activity, api, targetProgramme, "ticket_details", JSONObject().put("ticketId", id).put("beforeLogId", detail.value!!.optInt("nextBeforeLogId")))
    val merged = JSONArray().also { out ->
        (head.rows("logs") + detail.value!!.rows("logs")).distinctBy { it.optInt("id") }.sortedBy { it.optInt("id") }.forEach { out.put(it) }
    }
    // The stamp comes from cachedAt, not the current time.
    detail.value = JSONObject(head.toString()).put("logs", merged).put("_downloadedAt", cachedAt.longValue)
    withContext(Dispatchers.IO) { db.snapshot(owner, "support-ticket-${targetProgramme.name}-$id", detail.value.toString()) }
}
