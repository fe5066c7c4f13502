package org.obvivio.field

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import java.time.Instant
import org.obvivio.field.data.FieldRecord
import org.obvivio.field.data.Programme
import org.obvivio.field.data.RecordKind
import org.obvivio.field.data.NativeQueue
import org.json.JSONObject

/**
 * The list and draft are fixed when the predicate is built. The MutableState holders are passed
 * rather than their values, so later changes to them still reach each check.
 */
internal fun nativeTrainingWorkspaceAllowedFilter(
    records: List<FieldRecord>,
    classId: Int,
    currentDraft: FieldRecord?,
    programme: Programme,
    anchoredNow: Instant,
    selected: MutableState<JSONObject?>,
    cachedAt: MutableLongState,
    detail: MutableState<JSONObject?>,
    catalog: MutableState<JSONObject?>,
    batchId: Int
): (RecordKind) -> Boolean =
    { kind ->
        nativeTrainingWorkspaceAllowed(
            records,
            classId,
            currentDraft,
            programme,
            anchoredNow,
            selected,
            cachedAt,
            detail,
            catalog,
            batchId,
            kind
        )
    }

/**
 * Whether [kind] may be recorded for the class now: a kind the programme's service uses (its
 * bootstrap names them), at the class's step as the service last gave it with this device's
 * records over it. A date change comes before the start; a start, on the class's day at the
 * service's offset where the service allows it offline; attendance, evidence and participants
 * while it runs; then its end, its completion and, for a batch (UPBOCW) whose classes are all
 * completed, the batch's. The draft being edited keeps its kind.
 */
internal fun nativeTrainingWorkspaceAllowed(
    records: List<FieldRecord>,
    classId: Int,
    currentDraft: FieldRecord?,
    programme: Programme,
    anchoredNow: Instant,
    selected: MutableState<JSONObject?>,
    cachedAt: MutableLongState,
    detail: MutableState<JSONObject?>,
    catalog: MutableState<JSONObject?>,
    batchId: Int,
    kind: RecordKind
): Boolean {
    if (currentDraft?.kind == kind) return true
    val kinds = catalog.value?.optJSONArray("recordKinds") ?: return false
    if ((0 until kinds.length()).none { kinds.optString(it) == kind.name }) return false
    val row = NativeQueue.classProjection(detail.value?.optJSONObject("class") ?: selected.value ?: return false, records, cachedAt.longValue)
    // A step is reached when the service says so, or this device has recorded it.
    fun reached(item: JSONObject, event: RecordKind, vararg states: String) = item.optString("status") in states || NativeQueue.localEvent(records, event, item.number("classId", "id"), cachedAt.longValue)
    val started = reached(row, RecordKind.CLASS_START, "Running", "Ended", "Completed")
    val ended = reached(row, RecordKind.CLASS_END, "Ended", "Completed")
    val completed = reached(row, RecordKind.COMPLETE_CLASS, "Completed")
    return when (kind) {
        RecordKind.SET_CLASS_DATE, RecordKind.RESCHEDULE_CLASS -> !started
        RecordKind.CLASS_START -> !started && NativeQueue.epepStartDateAllowed(row, anchoredNow)
        RecordKind.CLASS_END -> started && !ended
        RecordKind.COMPLETE_CLASS -> ended && !completed
        RecordKind.COMPLETE_BATCH -> programme == Programme.UPBOCW && batchId > 0 && !row.optBoolean("batchCompleted") &&
            rows(catalog.value, "classes").filter { it.optInt("batchId") == batchId }.all { reached(if (it.optInt("classId") == classId) row else it, RecordKind.COMPLETE_CLASS, "Completed") }
        else -> started && !ended
    }
}
