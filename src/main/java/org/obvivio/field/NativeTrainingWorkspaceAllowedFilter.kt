package org.obvivio.field

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import java.time.Instant
import org.obvivio.field.data.FieldRecord
import org.obvivio.field.data.Programme
import org.obvivio.field.data.RecordKind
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
