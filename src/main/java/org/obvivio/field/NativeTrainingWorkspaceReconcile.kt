/*
 * Reconciles a just-saved record, flags whether the database can still reconcile it, then notifies
 * the caller.
 */
package org.obvivio.field

import android.app.Activity
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.obvivio.field.data.FieldDatabase
import org.obvivio.field.data.FieldRecord
import org.obvivio.field.data.SyncEngine

internal suspend fun reconcileAndSave(
    activity: Activity,
    owner: String,
    saved: FieldRecord,
    onSaved: () -> Unit,
    message: MutableState<String>,
    database: FieldDatabase,
    uncertain: MutableState<Boolean>
) {
    message.value = SyncEngine(activity).reconcile(owner, saved.id)
    // The database query runs on the IO dispatcher, and onSaved runs only after message and
    // uncertain are both set.
    uncertain.value = withContext(Dispatchers.IO) { database.canReconcile(owner, saved.id) }
    onSaved()
}
