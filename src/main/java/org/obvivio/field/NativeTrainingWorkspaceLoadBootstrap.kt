/*
 * Fetches the programme's bootstrap through nativeTrainingWorkspaceRead and puts it into catalog,
 * whose "recordKinds" and "classes" arrays nativeTrainingWorkspaceAllowed reads.
 */
package org.obvivio.field

import android.app.Activity
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import org.obvivio.field.data.FieldApiClient
import org.obvivio.field.data.FieldDatabase
import org.obvivio.field.data.Programme
import org.json.JSONObject

internal suspend fun loadBootstrap(
    activity: Activity,
    database: FieldDatabase,
    owner: String,
    cachedAt: MutableLongState,
    message: MutableState<String>,
    api: FieldApiClient,
    programme: Programme,
    catalog: MutableState<JSONObject?>
) {
    // The result replaces catalog outright, and if it is null, nativeTrainingWorkspaceAllowed
    // refuses every kind except the current draft's.
    catalog.value =
        nativeTrainingWorkspaceRead(
            activity,
            database,
            owner,
            cachedAt,
            message,
            api,
            programme,
            "bootstrap",
            JSONObject(),
            "native-bootstrap"
        )
}
