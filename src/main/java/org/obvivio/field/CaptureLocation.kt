package org.obvivio.field

import android.app.Activity
import androidx.compose.runtime.MutableState
import org.obvivio.field.data.CaptureFix

/**
 * The message is set only after captureGps returns, so a failure leaves it unchanged.
 */
private suspend fun captureLocation(activity: Activity, gps: MutableState<CaptureFix?>, message: MutableState<String>) {
    gps.value = captureGps(activity)
    message.value = "Current location captured."
}
