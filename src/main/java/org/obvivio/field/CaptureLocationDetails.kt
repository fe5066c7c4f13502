/*
 * Writes into caller-owned Compose state, so the fix shows before the slower geocode and the text
 * fields change only when an address is found.
 */
package org.obvivio.field

import android.app.Activity
import android.location.Geocoder
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.obvivio.field.data.CaptureFix

// Stores a GPS fix and, when online, fills place, village and address from a reverse geocode.
internal suspend fun captureLocationDetails(
    activity: Activity,
    fixState: MutableState<CaptureFix?>,
    placeState: MutableState<String>,
    villageState: MutableState<String>,
    addressState: MutableState<String>
) {
    var fix by fixState
    fix = captureGps(activity)
    // Offline, the fix stays and the three text states are left untouched.
    if (!isOnline(activity)) return
    // A geocoder error or an empty result ends the call, keeping earlier text.
    val address = runCatching {
        withContext(Dispatchers.IO) {
            Geocoder(activity).getFromLocation(fix!!.latitude, fix!!.longitude, 1)?.firstOrNull()
        }
    }.getOrNull() ?: return
    // Each field falls back to a coarser area, or to empty when both are null.
    placeState.value = address.subLocality ?: address.locality.orEmpty()
    villageState.value = address.locality ?: address.subAdminArea.orEmpty()
    addressState.value = address.getAddressLine(0).orEmpty()
}
