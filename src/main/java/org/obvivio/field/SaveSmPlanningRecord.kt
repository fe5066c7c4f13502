/*
 * Saves an SM planning record in one of two ways: it reconciles the record through the sync
 * engine, or it reloads the workspace and refills the form from the stored copy. Database reads
 * run on the IO dispatcher, while Compose state is written in the caller's context. onSaved runs
 * after either path, but not when the submission check throws.
 */
package org.obvivio.field

import android.app.Activity
import androidx.compose.runtime.MutableIntState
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

internal suspend fun saveSmPlanningRecord(
    activity: Activity,
    owner: String,
    row: FieldRecord,
    body: JSONObject,
    onSaved: () -> Unit,
    db: FieldDatabase,
    notice: MutableState<String>,
    live: Boolean,
    ledger: Boolean,
    api: FieldApiClient?,
    catalog: MutableState<JSONObject?>,
    cachedAt: MutableLongState,
    proposalId: MutableIntState,
    programId: MutableIntState,
    locationId: MutableIntState,
    dateFrom: MutableState<String>,
    participants: MutableState<String>,
    baseRevision: MutableState<String>,
    editing: MutableState<FieldRecord?>,
    form: MutableState<Boolean>,
) {
    // Reconciliation takes precedence, so when it is possible nothing after this block runs.
    val reconcilable = withContext(Dispatchers.IO) { db.canReconcile(owner, row.id) }
    if (reconcilable) {
        notice.value = SyncEngine(activity).reconcile(owner, row.id)
        onSaved()
        return
    }
    // Only a body whose "submit" is true can fail here: NEEDS_REVIEW rows may resubmit, while
    // other states make require throw IllegalArgumentException before any reload.
    val enteringReview = body.optBoolean("submit") &&
        row.state != DeliveryState.NEEDS_REVIEW
    require(!enteringReview) {
        "This submission is awaiting its server result or has been submitted. Refresh to view its current status."
    }

    val id = smPlanningWorkspaceResolvedId(row)
    // Unlike the plain reload, this passes the resolved id as a tenth argument.
    smPlanningWorkspaceLoad(
        live,
        ledger,
        activity,
        api,
        catalog,
        db,
        owner,
        cachedAt,
        notice,
        id,
    )
    // The record is read again after the reload; if no SM record for this owner matches, the row
    // passed in is used.
    val current = withContext(Dispatchers.IO) {
        db.records(owner, Programme.SM).firstOrNull { it.id == row.id } ?: row
    }
    val payload = JSONObject(current.payload)
    smPlanningWorkspacePopulate(
        proposalId,
        catalog,
        programId,
        locationId,
        dateFrom,
        participants,
        baseRevision,
        notice,
        editing,
        form,
        payload,
        current,
    )
    onSaved()
}
