/*
 * Starts a live stream after checking connectivity and, for SM, refreshing the gateway session;
 * failures become the status text, and busy is cleared whatever happens.
 */
package org.obvivio.field

import android.app.Activity
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException
import org.obvivio.field.data.FieldSessionStore
import org.obvivio.field.data.Programme
import org.webrtc.SurfaceViewRenderer

suspend fun startLiveStream(
    activity: Activity,
    programme: Programme,
    engine: NativeLiveEngine,
    renderer: SurfaceViewRenderer,
    gateway: ProgramGateway,
    status: MutableState<String>,
    busy: MutableState<Boolean>
) {
    try {
        // When offline, check throws with this message, which the Exception handler puts into
        // status.
        check(isOnline(activity)) {
            "Live streaming needs an internet connection. Your saved records remain available offline."
        }
        val storedSession = FieldSessionStore(activity).current(programme)
        // SM needs a fresh session from the gateway when none is stored or it is paused
        if (programme == Programme.SM && (storedSession == null || storedSession.paused)) {
            // Runs on the IO dispatcher; the returned session is not kept here.
            withContext(Dispatchers.IO) { activity.exchangeGatewaySession(gateway) }
        }
        // The engine gets a lambda that builds location JSON when called, not a fix taken now.
        engine.start(renderer) { programme.captureLocationJson(activity) }
    } catch (error: CancellationException) {
        // Cancellation is rethrown instead of being shown as an error.
        throw error
    } catch (error: Exception) {
        status.value = error.message ?: "Unable to start streaming"
    } finally {
        busy.value = false
    }
}
