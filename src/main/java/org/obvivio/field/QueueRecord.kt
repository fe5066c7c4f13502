package org.obvivio.field

import android.app.Activity
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.obvivio.field.data.FieldDatabase
import org.obvivio.field.data.FieldSessionStore
import org.obvivio.field.data.FieldSyncWorker
import org.obvivio.field.data.Programme
import org.obvivio.field.data.RecordKind
import org.json.JSONObject

// The record id is left at queue's default.
suspend fun queueRecord(
    kind: RecordKind,
    payload: JSONObject,
    base: String,
    activity: Activity,
    onSaved: () -> Unit,
    current: MutableState<JSONObject?>,
    detail: MutableState<JSONObject?>,
    db: FieldDatabase,
    owner: String,
    message: MutableState<String>,
) = queue(activity, onSaved, current, detail, db, owner, message, kind, payload, base)

/**
 * Saves a record of the current class for sync: the payload names the class and batch of [current]
 * (or of the detail's class) where it names none, waits for what it depends on, is based on [base]
 * and edits the record [id] when one is given. The programme is that of the owner's session.
 */
suspend fun queue(
    activity: Activity,
    onSaved: () -> Unit,
    current: MutableState<JSONObject?>,
    detail: MutableState<JSONObject?>,
    db: FieldDatabase,
    owner: String,
    message: MutableState<String>,
    kind: RecordKind,
    payload: JSONObject,
    base: String = "",
    id: String? = null,
) {
    val row = current.value ?: detail.value?.optJSONObject("class") ?: throw IllegalStateException("Open a class first.")
    if (!payload.has("classId")) payload.put("classId", row.number("classId", "id"))
    if (!payload.has("batchId")) payload.put("batchId", row.optInt("batchId"))
    val programme = FieldSessionStore(activity).all().firstOrNull { it.owner == owner }?.programme ?: Programme.SM
    withContext(Dispatchers.IO) { saveWithDependencies(db, owner, programme, kind, payload, id, base) }
    FieldSyncWorker.schedule(activity)
    message.value = "${kind.title} saved on this device. It syncs to the service automatically."
    onSaved()
}
