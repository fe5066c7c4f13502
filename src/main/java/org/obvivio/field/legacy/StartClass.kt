/*
 * Starts a class: takes a fresh location fix, has the server verify the start selfie with it, then
 * reloads the class and tries to open its running page. Results reach the caller through
 * callbacks. A start rejected as outside location tolerance leaves its fix in shared state for an
 * override request.
 */
package org.obvivio.field.legacy

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun startClass(
  item: SmClass,
  classUpdated: (SmClass) -> Unit,
  updateMessage: (String) -> Unit,
  openUrl: (String) -> Unit,
  updateBusy: (Boolean) -> Unit,
  locator: LocationTools,
  api: ApiClient,
  verifiedSelfie: StartSelfieEvidence?,
  outsideToleranceFix: MutableState<GeoFix?>,
) {
  // Declared outside the try so the catch still sees the fix if verification fails after it was
  // taken.
  var attemptedFix: GeoFix? = null
      try {
        val fix = withContext(Dispatchers.IO) { freshGeoFix(locator) }
        attemptedFix = fix
        withContext(Dispatchers.IO) { api.verifyStartSelfie(item.batchId, item.day, verifiedSelfie?.sessionId.orEmpty(), verifiedSelfie?.responseToken.orEmpty(), fix) }
        // If the refresh fails, mark the local copy as running instead
        val refreshed = try { withContext(Dispatchers.IO) { refreshedClass(api, item) } } catch (_: Exception) { item.copy(batchStatus = "Running") }
        classUpdated(refreshed)
        updateMessage("Class started. Opening the running class page…")
        // A failed handoff here still leaves the class marked as started.
        try {
          val link = withContext(Dispatchers.IO) { openManage(api, item) }
          openUrl(link)
          updateMessage("")
        } catch (_: Exception) {
          updateMessage("Class started, but the running class page could not be opened automatically. Use Go to Class Management to continue.")
        }
      } catch (error: Exception) {
        // Only this error code stores the fix; other failures leave the stored fix unchanged.
        if (error is ApiException && error.code == "START_LOCATION_OUTSIDE_TOLERANCE") outsideToleranceFix.value = attemptedFix
        updateMessage(error.message ?: "Could not start class.")
      } finally {
        updateBusy(false)
      }
}
