package org.obvivio.field

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import android.app.Activity
import org.obvivio.field.data.FieldDatabase
import org.json.JSONObject

/**
 * Identical to refreshWorkspace; both forward all arguments to loadClassOverview unchanged, so
 * either name gives the same result.
 */
suspend fun reloadWorkspace(
    activity: Activity,
    gateway: ProgramGateway,
    financialYear: MutableIntState,
    db: FieldDatabase,
    owner: String,
    overview: MutableState<JSONObject?>,
    message: MutableState<String>,
    batch: MutableState<JSONObject?>,
) = loadClassOverview(activity, gateway, financialYear, db, owner, overview, message, batch)
