package co.torvavel.util

import android.os.Handler
import android.os.Looper

internal object MainThreadUtil {
    private val handler = Handler(Looper.getMainLooper())

    /** Runs the action now on the main thread, or posts it there from any other thread. */
    fun postOrRun(action: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) action() else handler.post(action)
    }
}
