/*
 * Publishes a preview every 2 seconds, after the first delay, while the engine is active.
 */
package org.obvivio.field

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.publishPreviewLoop(engine: NativeLiveEngine) {
    while (isActive && engine.active) {
        delay(2_000)
        engine.publishPreview()
    }
}
