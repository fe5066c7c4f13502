/*
 * Loads whichever class object is currently held in selected by passing it to
 * nativeTrainingWorkspaceLoadClass. The state holder itself is forwarded as well.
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

suspend fun loadSelectedClass(
    selected: MutableState<JSONObject?>,
    activity: Activity,
    db: FieldDatabase,
    owner: String,
    cachedAt: MutableLongState,
    message: MutableState<String?>,
    api: FieldApiClient,
    programme: Programme,
    detail: MutableState<JSONObject?>,
    gps: MutableState<CaptureFix?>,
) {
    // Callers must set selected before calling this, because a null value throws
    // NullPointerException here.
    val classTemplate = selected.value!!
    // classTemplate keeps the object read above, even if the callee later assigns a new value to
    // selected.
    nativeTrainingWorkspaceLoadClass(activity, db, owner, cachedAt, message, api, programme, detail, selected, gps, classTemplate)
}
