package org.obvivio.field

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import android.app.Activity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.obvivio.field.data.FieldDatabase
import org.json.JSONObject

/**
 * Behaves exactly like reloadWorkspace: both pass every argument unchanged to loadClassOverview,
 * so changes belong there.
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
) = loadClassOverview(activity, gateway, financialYear, db, owner, overview, message, batch)

/**
 * Loads the class overview of the chosen financial year, takes the year the service shows and
 * keeps a copy for offline use; offline, the last copy shows. An open batch is replaced by its row
 * in the new overview.
 */
suspend fun loadClassOverview(
    activity: Activity,
    gateway: ProgramGateway,
    financialYear: MutableIntState,
    db: FieldDatabase,
    owner: String,
    overview: MutableState<JSONObject?>,
    message: MutableState<String>,
    batch: MutableState<JSONObject?>,
) {
    val online = isOnline(activity)
    val data = withContext(Dispatchers.IO) {
        if (online) gateway.overview(financialYear.intValue).also { db.snapshot(owner, "class-overview", it.toString()) }
        else JSONObject(db.snapshot(owner, "class-overview")?.first ?: throw IllegalStateException("Connect to load the class overview."))
    }
    if (!online) message.value = "Offline: the classes as last downloaded."
    financialYear.intValue = data.optInt("financialYearId")
    overview.value = data
    batch.value = batch.value?.let { open -> rows(data, "batches").firstOrNull { it.optInt("id") == open.optInt("id") } }
}
