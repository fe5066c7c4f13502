/*
 * Reconciles a stored record when the database allows it and shows the sync engine's result as the
 * notice. Otherwise it loads the record and its message into the editing and reply states. Both
 * paths end by calling onSaved.
 */
package org.obvivio.field

import android.app.Activity
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.obvivio.field.data.FieldDatabase
import org.obvivio.field.data.FieldRecord
import org.obvivio.field.data.SyncEngine
import org.json.JSONObject

internal suspend fun reconcileRecord(
    activity: Activity,
    owner: String,
    row: FieldRecord,
    db: FieldDatabase,
    noticeState: MutableState<String>,
    editingState: MutableState<FieldRecord?>,
    replyState: MutableState<String>,
    onSaved: () -> Unit,
) {
    // Only the permission check runs on the IO dispatcher. The state writes after it run in the
    // caller's context.
    if (!withContext(Dispatchers.IO) { db.canReconcile(owner, row.id) }) {
        // Not reconcilable: open the record for editing with its message prefilled.
        editingState.value = row
        // A payload with no message key yields an empty reply.
        replyState.value = JSONObject(row.payload).optString("message")
        onSaved()
        return
    }
    noticeState.value = SyncEngine(activity).reconcile(owner, row.id)
    onSaved()
}
