/*
 * Starts candidate forwarding and, unless prepared sets supportsPreview to false, preview
 * publishing. It then polls once at once and every 2 seconds while the scope and engine are
 * active, and sends the location at most every 300 000 ms. It returns as soon as either becomes
 * inactive, leaving its launched children running.
 */
package org.obvivio.field

import android.os.SystemClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

internal suspend fun CoroutineScope.pollStream(
    engine: NativeLiveEngine,
    prepared: JSONObject,
    location: suspend () -> JSONObject,
) {
    launch { sendIceCandidates(engine) }
    if (prepared.optBoolean("supportsPreview", true)) launch { publishPreviewLoop(engine) }
    if (!isActive || !engine.active) return
    engine.poll(prepared)
    while (true) {
        val now = SystemClock.elapsedRealtime()
        if (now - engine.lastLocation >= 300_000L) {
            val body = location().put("streamSessionId", engine.session)
            engine.call("location", body)
            engine.lastLocation = SystemClock.elapsedRealtime()
        }
        delay(2_000)
        if (!isActive || !engine.active) return
        engine.poll(prepared)
    }
}
