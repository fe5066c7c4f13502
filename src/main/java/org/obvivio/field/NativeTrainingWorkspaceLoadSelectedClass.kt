/*
 * Loads the currently selected class by handing selected, its current value and the detail and gps
 * states to nativeTrainingWorkspaceLoadClass.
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

internal suspend fun loadSelectedClass(
    selected: MutableState<JSONObject?>,
    activity: Activity,
    database: FieldDatabase,
    owner: String,
    cachedAt: MutableLongState,
    message: MutableState<String>,
    api: FieldApiClient,
    programme: Programme,
    detail: MutableState<JSONObject?>,
    gps: MutableState<CaptureFix?>
) {
    // selected.value must be set before this is called: the !! throws a NullPointerException when
    // no class is selected, before any load starts.
    nativeTrainingWorkspaceLoadClass(
        activity,
        database,
        owner,
        cachedAt,
        message,
        api,
        programme,
        detail,
        selected,
        gps,
        selected.value!!
    )
}
