/*
 * Hands mic's value to the active call's mute, skipping a null call and turning any exception into
 * a status message.
 */
package org.obvivio.field

import androidx.compose.runtime.MutableState

internal suspend fun muteMicrophone(daily: MutableState<DailyDrillCall?>, mic: MutableState<Boolean>, status: MutableState<String>) {
    try {
        daily.value?.mute(mic.value)
    } catch (e: Exception) {
        status.value = "Microphone could not be changed"
    }
}
