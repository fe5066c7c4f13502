/*
 * Passes a row JSON object, the caller's database and API client, and its Compose state holders on
 * to nativeTrainingWorkspaceLoadClass, with row moved to the last argument. Nothing is read or
 * changed here.
 */
package org.obvivio.field

import android.app.Activity
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import org.obvivio.field.data.CaptureFix
import org.obvivio.field.data.FieldApiClient
import org.obvivio.field.data.FieldDatabase
import org.obvivio.field.data.Programme
import org.json.JSONObject

/**
 * The state holders are shared by reference, so values the callee writes into them are what
 * readers of those states see.
 */
suspend fun loadRowClassA(
    row: JSONObject,
    activity: Activity,
    db: FieldDatabase,
    owner: String,
    cachedAt: MutableLongState,
    message: MutableState<String?>,
    api: FieldApiClient,
    programme: Programme,
    detail: MutableState<JSONObject?>,
    selected: MutableState<JSONObject?>,
    gps: MutableState<CaptureFix?>,
) = nativeTrainingWorkspaceLoadClass(activity, db, owner, cachedAt, message, api, programme, detail, selected, gps, row)
