/*
 * Asks the server to override the end-location check for a class, sending the given fix off the
 * main thread, then reports the server's message or a default; the busy flag is cleared either
 * way.
 */
package org.obvivio.field.legacy

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun requestEndOverride(
    updateMessage: (String) -> Unit,
    updateBusy: (Boolean) -> Unit,
    api: ApiClient,
    item: SmClass,
    fix: GeoFix,
    endOverrideRequested: MutableState<Boolean>
) {
    try {
        val response =
            withContext(Dispatchers.IO) {
                api.requestEndLocationOverride(item.batchId, item.day, fix)
            }
        // Set only after the call returns without throwing, so a failed request leaves it
        // unchanged.
        endOverrideRequested.value = true
        updateMessage(response.optString("message", "End-location override request sent to Admin."))
    } catch (error: Exception) {
        updateMessage(error.message ?: "Could not request the end-location override.")
    }
    updateBusy(false)
}
