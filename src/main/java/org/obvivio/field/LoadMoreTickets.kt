/*
 * Fetches the next older page of support tickets, merges it into the history state and saves the
 * result as a local snapshot per programme.
 */
package org.obvivio.field

import android.app.Activity

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.obvivio.field.data.FieldApiClient
import org.obvivio.field.data.FieldDatabase
import org.obvivio.field.data.Programme
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun loadMoreTickets(
    history: MutableState<JSONObject>,
    activity: Activity,
    client: FieldApiClient,
    programme: Programme,
    db: FieldDatabase,
    owner: String
) {
    // A missing cursor yields 0 through optInt.
    val body = JSONObject().put("beforeId", history.value.optInt("nextBeforeId"))
    val next = supportRequest(activity, client, programme, "support", body)
    // Existing tickets come first and distinctBy keeps the first entry per id, so a duplicate from
    // the new page is dropped.
    val combined = JSONArray()
    (rows(history.value, "tickets") + rows(next, "tickets"))
        .distinctBy { it.optInt("id") }
        .forEach { combined.put(it) }
    // Copies the new response so its cursor replaces the old one, then swaps in the merged list.
    history.value = JSONObject(next.toString()).put("tickets", combined)
    withContext(Dispatchers.IO) { db.snapshot(owner, "support-history-${programme.name}", history.value.toString()) }
}
