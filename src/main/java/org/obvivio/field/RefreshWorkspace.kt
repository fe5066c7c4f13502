package org.obvivio.field

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import android.app.Activity
import org.obvivio.field.data.FieldDatabase
import org.json.JSONObject

/**
 * Behaves exactly like reloadWorkspace: both pass every argument unchanged to refresh, so changes
 * belong there.
 */
suspend fun refreshWorkspace(
    activity: Activity,
    gateway: ProgramGateway,
    financialYear: MutableIntState,
    db: FieldDatabase,
    owner: String,
    overview: MutableState<JSONObject?>,
    message: MutableState<String>,
    batch: MutableState<JSONObject?>,
) = refresh(activity, gateway, financialYear, db, owner, overview, message, batch)
