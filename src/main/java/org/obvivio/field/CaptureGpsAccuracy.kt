/*
 * Stores a fresh GPS fix in the shared state, then reports its accuracy truncated to whole metres.
 */
package org.obvivio.field

import android.app.Activity
import androidx.compose.runtime.MutableState
import org.obvivio.field.data.CaptureFix

internal suspend fun captureGpsAccuracy(activity: Activity, gps: MutableState<CaptureFix?>, message: MutableState<String>) {
    gps.value = captureGps(activity)
    message.value = "GPS captured: ±${gps.value!!.accuracy.toInt()} m."
}
