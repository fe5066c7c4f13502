package org.obvivio.field

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** The texts the activity's Compose views show, in tree order. */
fun screenTexts(activity: Activity): List<String> {
    val texts = mutableListOf<String>()
    fun collect(n: SemanticsNode) {
        n.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
        n.children.forEach(::collect)
    }
    fun walk(v: View) {
        if (v is ViewRootForTest) collect(v.semanticsOwner.unmergedRootSemanticsNode)
        if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
    }
    walk(activity.window.decorView)
    return texts
}

/**
 * Runs the main looper, in Robolectric's time and in real time (the screens' delays run on
 * coroutine timers), until the screen shows [text] or [seconds] pass; returns the texts.
 */
fun waitForText(activity: Activity, text: String, seconds: Int = 5): List<String> {
    val end = System.nanoTime() + seconds * 1_000_000_000L
    while (true) {
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
        val texts = screenTexts(activity)
        if (texts.any { text in it } || System.nanoTime() > end) return texts
        Thread.sleep(50)
    }
}
