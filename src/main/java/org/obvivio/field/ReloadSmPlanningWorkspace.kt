/*
 * Reloads the SM planning workspace by passing all nine arguments unchanged and in order to
 * smPlanningWorkspaceLoad, returning its result; unlike the save path, it passes no resolved id.
 */
package org.obvivio.field

import android.app.Activity
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import org.obvivio.field.data.FieldApiClient
import org.obvivio.field.data.FieldDatabase
import org.json.JSONObject

internal suspend fun reloadSmPlanningWorkspace(
    live: Boolean,
    ledger: Boolean,
    activity: Activity,
    api: FieldApiClient?,
    catalog: MutableState<JSONObject?>,
    db: FieldDatabase,
    owner: String,
    cachedAt: MutableLongState,
    notice: MutableState<String>,
) = smPlanningWorkspaceLoad(
    live,
    ledger,
    activity,
    api,
    catalog,
    db,
    owner,
    cachedAt,
    notice,
)
