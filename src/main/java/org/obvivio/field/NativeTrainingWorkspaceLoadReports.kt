/*
 * Fetches the programme's reports through nativeTrainingWorkspaceRead, the same way loadBootstrap
 * fetches the bootstrap, and stores them in catalog.
 */
package org.obvivio.field

import android.app.Activity
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import org.obvivio.field.data.FieldApiClient
import org.obvivio.field.data.FieldDatabase
import org.obvivio.field.data.Programme
import org.json.JSONObject

internal suspend fun loadReports(
    activity: Activity,
    database: FieldDatabase,
    owner: String,
    cachedAt: MutableLongState,
    message: MutableState<String>,
    api: FieldApiClient,
    programme: Programme,
    catalog: MutableState<JSONObject?>
) {
    // Only the request name "reports" and the key "native-reports" differ from loadBootstrap, and
    // the previous catalog value is replaced, not merged.
    catalog.value =
        nativeTrainingWorkspaceRead(
            activity,
            database,
            owner,
            cachedAt,
            message,
            api,
            programme,
            "reports",
            JSONObject(),
            "native-reports"
        )
}
