/*
 * Prepares an existing server proposal for editing. It refuses if any unsynced local record
 * already targets the proposal, reloads the planning workspace for that proposal's id, finds the
 * proposal again in the reloaded catalog and fills the edit form from that entry. Each refusal is
 * thrown as an exception carrying a user-facing message.
 */
package org.obvivio.field

import android.app.Activity
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import org.obvivio.field.data.DeliveryState
import org.obvivio.field.data.FieldApiClient
import org.obvivio.field.data.FieldDatabase
import org.obvivio.field.data.FieldRecord
import org.json.JSONObject

internal suspend fun beginProposalEdit(
    proposals: List<FieldRecord>,
    row: JSONObject,
    live: Boolean,
    ledger: Boolean,
    activity: Activity?,
    api: FieldApiClient,
    catalog: MutableState<JSONObject?>,
    db: FieldDatabase,
    owner: String,
    cachedAt: MutableLongState,
    notice: MutableState<String>,
    proposalId: MutableIntState,
    programId: MutableIntState,
    locationId: MutableIntState,
    dateFrom: MutableState<String>,
    participants: MutableState<String>,
    baseRevision: MutableState<String>,
    editing: MutableState<FieldRecord?>,
    form: MutableState<Boolean>,
) {
    // A queued record matches by its payload's proposalId or by its serverId string, and any match
    // not yet SYNCED blocks editing.
    require(proposals.none { queued ->
        queued.state != DeliveryState.SYNCED &&
                (JSONObject(queued.payload).optInt("proposalId") == row.optInt("id") ||
                        queued.serverId == row.optInt("id").toString())
    }) { "This proposal has a saved change. Review that saved proposal first." }
    smPlanningWorkspaceLoad(live, ledger, activity, api, catalog, db, owner, cachedAt, notice, row.optInt("id"))
    // This reads catalog.value after the load, so canEdit and the form values come from that
    // reloaded entry, not the passed-in row.
    val current = rows(catalog.value, "proposals").firstOrNull {
        it.optInt("id") == row.optInt("id")
    } ?: error("Proposal is no longer available.")
    // optBoolean returns false when canEdit is absent, so a missing flag refuses the edit.
    require(current.optBoolean("canEdit")) { "This proposal can no longer be edited." }
    smPlanningWorkspacePopulate(
        proposalId, catalog, programId, locationId, dateFrom, participants, baseRevision,
        notice, editing, form, current
    )
}
