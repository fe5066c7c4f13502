package org.obvivio.field

import android.app.Activity
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.obvivio.field.data.FieldDatabase
import org.json.JSONObject

/**
 * Same refresh as refreshThenShowClasses but leaves the page state untouched, so the current
 * screen stays.
 */
private suspend fun refreshWorkspace(
    activity: Activity,
    gateway: ProgramGateway,
    financialYear: MutableIntState,
    db: FieldDatabase,
    owner: String,
    overview: MutableState<JSONObject?>,
    message: MutableState<String?>,
    batch: MutableState<JSONObject?>
) {
    refresh(activity, gateway, financialYear, db, owner, overview, message, batch)
}
