/*
 * Cleanup for the live screen, run when its Compose effect is disposed.
 */
package org.obvivio.field

import android.app.Activity
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.Job

class LiveScreenDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val engine: NativeLiveEngine,
    private val activity: Activity,
    private val starting: MutableState<Job?>
) : DisposableEffectResult {
    override fun dispose() {
        // Any start still pending is cancelled before the engine is closed; a null job means none
        // is running.
        starting.value?.cancel()
        lifecycle.removeObserver(observer)
        engine.close()
        // Lets the screen sleep again once the live view ends.
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
