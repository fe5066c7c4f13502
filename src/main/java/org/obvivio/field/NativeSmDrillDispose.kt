/*
 * Tears down a drill screen when its composable effect leaves: removes the lifecycle observer,
 * stops the controller, and clears the keep-screen-on window flag.
 */
package org.obvivio.field

import android.app.Activity
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class NativeSmDrillDispose(private val lifecycle: Lifecycle, private val observer: LifecycleEventObserver, private val controller: DrillController, private val activity: Activity, private val standby: MutableState<Boolean>) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
        // The controller is stopped only while standby reads true at dispose time.
        if (standby.value) controller.stop()
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
