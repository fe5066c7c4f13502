package org.obvivio.field

import android.app.Activity
import androidx.compose.runtime.MutableState
import org.obvivio.field.data.FieldDatabase
import org.obvivio.field.data.RecordKind
import org.json.JSONObject

/**
 * Unlike queueRecord, this passes an explicit record id to queue and always uses the participant
 * kind.
 */
suspend fun saveParticipant(
    payload: JSONObject,
    base: String,
    id: String,
    activity: Activity,
    onSaved: () -> Unit,
    current: MutableState<JSONObject?>,
    detail: MutableState<JSONObject?>,
    db: FieldDatabase,
    owner: String,
    message: MutableState<String>,
) = queue(
    activity,
    onSaved,
    current,
    detail,
    db,
    owner,
    message,
    RecordKind.PARTICIPANT,
    payload,
    base,
    id,
)
