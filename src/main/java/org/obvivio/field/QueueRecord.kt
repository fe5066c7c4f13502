package org.obvivio.field

import android.app.Activity
import androidx.compose.runtime.MutableState
import org.obvivio.field.data.FieldDatabase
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
