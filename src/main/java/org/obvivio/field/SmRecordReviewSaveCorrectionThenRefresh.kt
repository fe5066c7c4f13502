/*
 * Reconciles one record through a new SyncEngine, shows the returned text, then reruns refresh
 * with the screen's state before calling onSaved.
 */
package org.obvivio.field

import android.app.Activity
import androidx.compose.runtime.MutableState
import org.obvivio.field.data.FieldDatabase
import org.obvivio.field.data.FieldRecord
import org.obvivio.field.data.SyncEngine
import org.json.JSONObject

internal suspend fun saveCorrectionThenRefresh(
    activity: Activity, owner: String, item: FieldRecord, messageState: MutableState<String>,
    onSaved: () -> Unit, db: FieldDatabase, uncertainState: MutableState<Boolean>,
    originalState: JSONObject, detailState: MutableState<JSONObject>, loadedState: MutableState<Boolean>
) {
    messageState.value = SyncEngine(activity).reconcile(owner, item.id)
    refresh(activity, db, owner, item, uncertainState, originalState, detailState, loadedState)
    // onSaved runs last, so the caller sees refreshed state; an exception from reconcile or
    // refresh skips it.
    onSaved()
}
