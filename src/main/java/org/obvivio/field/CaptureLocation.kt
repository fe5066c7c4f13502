/*
 * Two private overloads each put a fresh GPS fix into a state holder, then report it through state
 * or a callback.
 */
package org.obvivio.field

import android.app.Activity
import androidx.compose.runtime.MutableState
import org.obvivio.field.data.CaptureFix

private suspend fun captureLocation(activity: Activity, gps: MutableState<CaptureFix?>, message: MutableState<String>) {
    gps.value = captureGps(activity)
    message.value = "Current location captured."
}

private suspend fun captureLocation(activity: Activity, message: (String) -> Unit, fix: MutableState<CaptureFix?>) {
    fix.value = captureGps(activity)
    // Accuracy is truncated, so 4.8 shows as 4.
    message("Location captured. Accuracy ${fix.value!!.accuracy.toInt()} m.")
}
