/*
 * Switches the active call's camera; a null call is skipped and any exception becomes a status
 * message.
 */
package org.obvivio.field

import androidx.compose.runtime.MutableState

internal suspend fun switchCamera(daily: MutableState<DailyDrillCall?>, status: MutableState<String>) {
    try {
        daily.value?.switchCamera()
    } catch (e: Exception) {
        status.value = "Camera could not be switched"
    }
}
