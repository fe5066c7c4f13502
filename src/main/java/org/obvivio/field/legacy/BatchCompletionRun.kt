/*
 * Marks a batch complete on the server, then reloads its details, both on the IO dispatcher, and
 * reports the updated class and a message through the callbacks.
 */
package org.obvivio.field.legacy

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun runBatchCompletion(
    item: SmClass,
    classUpdated: (SmClass) -> Unit,
    updateMessage: (String) -> Unit,
    updateBusy: (Boolean) -> Unit,
    api: ApiClient,
) {
    try {
        val response = withContext(Dispatchers.IO) { api.completeBatch(item.batchId) }
        val refreshed = try {
            withContext(Dispatchers.IO) { api.classDetails(item.batchId, item.day) }
        } catch (e: Exception) {
            // If the follow-up refresh fails, fall back to the item marked as completed.
            item.copy(status = "Completed")
        }
        classUpdated(refreshed)
        updateMessage(response.optString("message", "Batch completed."))
    } catch (e: Exception) {
        updateMessage(e.message ?: "Could not complete the batch.")
    }
    // Sits outside the try, so the busy flag is cleared after a successful completion and after a
    // failed one alike.
    updateBusy(false)
}
