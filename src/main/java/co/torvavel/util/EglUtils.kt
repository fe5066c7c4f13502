/*
 * Creates one EglBase with the plain config the first time it is needed and shares it afterwards.
 */
package co.torvavel.util

import android.util.Log
import co.torvavel.webrtc.EglBase

/**
 * A singleton holding a lazily created [EglBase].
 */
internal object EglUtils {
    /**
     * Kotlin's default lazy is synchronized, and a creation that throws is not cached, so the next
     * access tries again.
     */
    private val eglBaseLazy = lazy { createEglBase() }

    private fun createEglBase(): EglBase = EglBase.create(
        /* sharedContext = */ null,
        /* configAttributes = */ EglBase.CONFIG_PLAIN
    )

    /**
     * Logs any failure and returns null, so callers can go on without EGL.
     */
    fun eglBaseContextOrNull(): EglBase.Context? =
        runCatching { getEglBase().eglBaseContext }
            .onFailure { Log.e("EglUtils", "Failed to initialize EGL", it) }
            .getOrNull()

    fun getEglBase(): EglBase = eglBaseLazy.value
}
