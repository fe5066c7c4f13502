/*
 * Validates the proposal form and queues it as a local PROGRAM_PROPOSAL record, returning the
 * string from db.saveForSync. The checks run in order. First it picks the record being edited and
 * resolves the proposal id. It then rejects a second pending proposal for the same location and
 * blocks changes to a submission still awaiting its result. Last, it requires a base revision
 * whenever the id is non-zero. A negative locationId stands for a locally created location, looked
 * up in localLocations.
 */
package org.obvivio.field

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import org.obvivio.field.data.DeliveryState
import org.obvivio.field.data.FieldDatabase
import org.obvivio.field.data.FieldRecord
import org.obvivio.field.data.Programme
import org.obvivio.field.data.RecordKind
import org.json.JSONObject

internal suspend fun saveProposal(
    db: FieldDatabase,
    owner: String,
    localLocations: Map<Int, FieldRecord>,
    submit: Boolean,
    editing: MutableState<FieldRecord?>,
    proposalId: MutableIntState,
    cachedAt: MutableLongState,
    locationId: MutableIntState,
    baseRevision: MutableState<String>,
    programId: MutableIntState,
    dateFrom: MutableState<String>,
    participants: MutableState<String>,
): String {
    val recorded = db.records(owner, Programme.SM)
        .filter { it.kind == RecordKind.PROGRAM_PROPOSAL }
    // The stored copy is preferred over editing.value because its state and serverRevision may be
    // newer. The in-memory record is used when no stored match exists.
    val editingRow = recorded.firstOrNull {
        it.id == editing.value?.id
    } ?: editing.value
    // A resolved id of zero or less falls back to the form's proposalId. For example, a record
    // resolving to 0 with proposalId 42 gives id 42. An id of 0 means a new proposal.
    val id = if (editingRow == null || smPlanningWorkspaceResolvedId(editingRow) <= 0) proposalId.intValue else smPlanningWorkspaceResolvedId(editingRow)
    // Because && binds tighter than ||, skipped records are the edited one and SYNCED ones
    // acknowledged at or before cachedAt or resolving to this id. Every other record at the same
    // location blocks the save.
    require(recorded.none { queued ->
        if (queued.id == editingRow?.id || queued.state == DeliveryState.SYNCED &&
            (queued.acknowledgedAt <= cachedAt.longValue || smPlanningWorkspaceResolvedId(queued) == id)
        ) {
            return@none false
        }
        // Local locations are compared by local record id, server locations by trainingCentreId.
        if (locationId.intValue < 0) {
            JSONObject(queued.payload).optString("locationLocalId") == localLocations[locationId.intValue]?.id
        } else {
            JSONObject(queued.payload).optInt("trainingCentreId") == locationId.intValue
        }
    }) {
        "This location already has a saved proposal. Review that proposal before creating another."
    }
    // A record queued with submit=true may only change once its state is NEEDS_REVIEW.
    if (editingRow != null && JSONObject(editingRow.payload).optBoolean("submit")) {
        require(editingRow.state == DeliveryState.NEEDS_REVIEW) {
            "This submission is awaiting its server result. Refresh or check its receipt before making another change."
        }
    }
    // A non-blank stored revision that differs from the in-memory one is taken as the base.
    // Otherwise the form's baseRevision is used.
    val baseRevisionValue =
        if (editingRow != null && editingRow.serverRevision.isNotBlank() &&
            editingRow.serverRevision != editing.value?.serverRevision
        ) {
            editingRow.serverRevision
        } else {
            baseRevision.value
        }
    require(id == 0 || baseRevisionValue.isNotBlank()) {
        "Download this proposal before editing so its current revision can be checked."
    }
    // For a local location, trainingCentreId is coerced to 0 and locationLocalId carries its
    // record id. For a server location, locationLocalId is empty.
    val payload = JSONObject()
        .put("proposalId", id)
        .put("programId", programId.intValue)
        .put("trainingCentreId", locationId.intValue.coerceAtLeast(0))
        .put("locationLocalId", localLocations[locationId.intValue]?.id.orEmpty())
        .put("dateFrom", dateFrom.value)
        .put("expectedParticipants", participants.value.toInt())
        .put("submit", submit)
        .put("serverRevision", baseRevisionValue)
    // The edited record's id, null when nothing is being edited, and the local location id, when
    // there is one, are passed with the payload.
    return db.saveForSync(
        owner,
        Programme.SM,
        RecordKind.PROGRAM_PROPOSAL,
        payload,
        editingRow?.id,
        baseRevisionValue,
        listOfNotNull(localLocations[locationId.intValue]?.id),
    )
}
