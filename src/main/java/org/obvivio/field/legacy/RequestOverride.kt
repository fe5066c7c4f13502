/*
 * Sends a location override request with the fix from an out-of-tolerance start. On success it
 * clears that stored fix. The busy flag is cleared in every case.
 */
package org.obvivio.field.legacy

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun requestOverride(
  updateMessage: (String) -> Unit,
  updateBusy: (Boolean) -> Unit,
  api: ApiClient,
  item: SmClass,
  fix: GeoFix,
  outsideToleranceFix: MutableState<GeoFix?>,
) {
      try {
        val response = withContext(Dispatchers.IO) { requestLocationOverride(api, item, fix) }
        outsideToleranceFix.value = null
        // Uses a default text when the response has no message field.
        updateMessage(response.optString("message", "Override request sent to Admin."))
      } catch (error: Exception) {
        updateMessage(error.message ?: "Could not request the location override.")
      } finally {
        updateBusy(false)
      }
}
