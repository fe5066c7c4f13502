/*
 * Stops the engine, then goes to media if leaveToMedia is set, otherwise back.
 */
package org.obvivio.field

import androidx.compose.runtime.MutableState

suspend fun stopAndNavigate(
    engine: NativeLiveEngine,
    onContinue: () -> Unit,
    onBack: () -> Unit,
    leaveToMedia: MutableState<Boolean>
) {
    engine.stop()
    if (leaveToMedia.value) onContinue() else onBack()
}
