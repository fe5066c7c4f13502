/*
 * Closes a class at the venue. It fetches a location fix and sends it to the end-class call with
 * the signature and current remarks, both off the main thread. It then passes a reloaded or
 * locally patched copy of the class, plus a message, back through the callbacks. The busy flag is
 * cleared on every path.
 */
package org.obvivio.field.legacy

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun saveEndClass(
    item: SmClass,
    classUpdated: (SmClass) -> Unit,
    updateMessage: (String) -> Unit,
    updateBusy: (Boolean) -> Unit,
    locator: LocationTools,
    api: ApiClient,
    signature: String,
    remarksState: MutableState<String>,
    outsideToleranceFixState: MutableState<GeoFix?>
) {
    // Declared outside the try so the catch still sees the fix when location succeeded but the end
    // call failed.
    var capturedFix: GeoFix? = null
    try {
        val fix = withContext(Dispatchers.IO) { locator.fetchCurrentFix() }
        capturedFix = fix
        val response =
            withContext(Dispatchers.IO) {
                api.endClass(item.batchId, item.day, fix, signature, remarksState.value)
            }
        // Fall back to a locally updated copy when the class cannot be reloaded
        val refreshed =
            try {
                withContext(Dispatchers.IO) { api.classDetails(item.batchId, item.day) }
            } catch (e: Exception) {
                // Status comes from the response, else "Closed" for two-stage closure or
                // "Completed" otherwise.
                item.copy(
                    status = response.optString("status", if (item.twoStageClosure) "Closed" else "Completed"),
                    endMediaComplete = item.twoStageClosure,
                    attendanceComplete = false
                )
            }
        classUpdated(refreshed)
        updateMessage(response.optString("message", "Class saved."))
    } catch (error: Exception) {
        // Only a two-stage class rejected as outside tolerance records the fix; it stays null if
        // fetching the fix failed.
        if (item.twoStageClosure && (error as? ApiException)?.code == "END_LOCATION_OUTSIDE_TOLERANCE") outsideToleranceFixState.value = capturedFix
        updateMessage(error.message ?: "Could not close class at venue.")
    }
    updateBusy(false)
}
