/*
 * Deletes a server location only after three checks pass in order: the device is online, no
 * unsynced local proposal names it, and a fresh server catalog still lists it as deletable and
 * unused. A failed check throws with its message and stops the call; on success the location
 * screen reloads and a message is shown.
 */
package org.obvivio.field

import android.app.Activity
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.obvivio.field.data.DeliveryState
import org.obvivio.field.data.FieldDatabase
import org.obvivio.field.data.Programme
import org.obvivio.field.data.RecordKind
import org.json.JSONObject

internal suspend fun removeUnusedLocation(
    activity: Activity,
    message: (String) -> Unit,
    db: FieldDatabase,
    owner: String,
    programme: Programme,
    gateway: ProgramGateway,
    row: JSONObject,
    districtsState: MutableState<List<Pair<Int, String>>>,
    locationsState: MutableState<List<JSONObject>>,
    locationPageState: MutableIntState
) {
    require(isOnline(activity)) { "Connect to verify that the location is still unused." }
    withContext(Dispatchers.IO) {
        require(
            db.records(owner, programme).none {
                // Only proposals not yet synced block deletion; synced ones are skipped.
                it.kind == RecordKind.PROGRAM_PROPOSAL &&
                    it.state != DeliveryState.SYNCED &&
                    JSONObject(it.payload).optInt("trainingCentreId") == row.optInt("id")
            }
        ) { "A saved proposal uses this location. Resolve that proposal first." }
        val latest = gateway.locationCatalog()
        // The passed row is rechecked against the latest catalog; zero or duplicate id matches
        // both fail.
        val current = (0 until latest.length()).map { latest.getJSONObject(it) }.singleOrNull { it.optInt("id") == row.optInt("id") }
            ?: error("Location is no longer available.")
        require(current.optBoolean("canDelete") && !current.optBoolean("used")) { "This location is in use and cannot be deleted." }
        gateway.deleteLocation(row.getInt("id"))
    }
    // Runs on the caller's context after the IO block returns.
    locationScreenRefresh(gateway, db, owner, districtsState, locationsState, locationPageState)
    message("Unused location deleted.")
}
