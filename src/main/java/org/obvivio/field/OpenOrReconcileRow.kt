/*
 * Decides what selecting a stored row does, testing three exclusive branches in order. A synced
 * row with a numeric server id opens even if it could also be reconciled. The database is only
 * queried when that first test fails.
 */
package org.obvivio.field

import android.app.Activity

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.obvivio.field.data.DeliveryState
import org.obvivio.field.data.FieldApiClient
import org.obvivio.field.data.FieldDatabase
import org.obvivio.field.data.FieldRecord
import org.obvivio.field.data.Programme
import org.obvivio.field.data.SyncEngine
import org.json.JSONObject

/**
 * Opens a synced row as a ticket, reconciles a row that can be reconciled,
 * and otherwise loads the row's body back into the edit form.
 */
internal suspend fun openOrReconcileRow(
    row: FieldRecord,
    activity: Activity,
    owner: String,
    onSaved: () -> Unit,
    body: JSONObject,
    reply: MutableState<String>,
    editing: MutableState<FieldRecord?>,
    db: FieldDatabase,
    programme: Programme,
    detail: MutableState<JSONObject?>,
    cachedAt: MutableLongState,
    live: Boolean,
    api: FieldApiClient,
    notice: MutableState<String>,
    subject: MutableState<String>,
    messageText: MutableState<String>,
    attachment: MutableState<JSONObject?>,
    form: MutableState<Boolean>,
) {
    // toIntOrNull guards the toInt below: a synced row with serverId "42" opens ticket 42, while
    // "abc" or an empty id falls through to the reconcile check.
    if (row.state == DeliveryState.SYNCED && row.serverId.toIntOrNull() != null) {
        openTicket(reply, editing, db, owner, programme, detail, cachedAt, live, activity, api, notice, row.serverId.toInt())
    } else if (withContext(Dispatchers.IO) { db.canReconcile(owner, row.id) }) {
        // The string returned by reconcile becomes the notice, and onSaved runs only after
        // reconcile finishes.
        notice.value = SyncEngine(activity).reconcile(owner, row.id)
        onSaved()
    } else {
        editing.value = row
        // optString gives an empty string for a missing key, so absent fields blank the form
        // instead of keeping old text.
        subject.value = body.optString("subject")
        messageText.value = body.optString("message")
        // Only the first attachment is loaded; a missing array or a non-object first entry sets it
        // to null.
        attachment.value = body.optJSONArray("attachments")?.optJSONObject(0)
        form.value = true
    }
}
