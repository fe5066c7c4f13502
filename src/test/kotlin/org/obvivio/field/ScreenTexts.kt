package org.obvivio.field

import android.app.Activity
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit
import kotlin.coroutines.ContinuationInterceptor

/**
 * Robolectric empties the main looper between tests. A dispatch that Compose's main dispatcher
 * posted just before is lost with it, and the dispatcher would wait for it in every later test,
 * recomposing nothing: its callback is run once here, which takes up what it holds.
 */
fun resumeComposeDispatcher() {
    val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
    (AndroidUiDispatcher::class.java.getDeclaredField("dispatchCallback").apply { isAccessible = true }.get(dispatcher) as Choreographer.FrameCallback).doFrame(System.nanoTime())
}

/** The semantics nodes of the activity's Compose views and of its open dialog, in tree order. */
fun semanticsNodes(activity: Activity): List<SemanticsNode> {
    val nodes = mutableListOf<SemanticsNode>()
    fun collect(n: SemanticsNode) {
        nodes += n
        n.children.forEach(::collect)
    }
    fun walk(v: View) {
        if (v is ViewRootForTest) collect(v.semanticsOwner.unmergedRootSemanticsNode)
        if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
    }
    walk(activity.window.decorView)
    // A dialog the screen opened, such as a confirmation, shows in a window of its own.
    ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let(::walk)
    return nodes
}

/** The texts the activity's Compose views show, in tree order. */
fun screenTexts(activity: Activity): List<String> = semanticsNodes(activity).flatMap(::ownTexts)

private fun ownTexts(n: SemanticsNode) = n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

private fun SemanticsNode.texts(): List<String> = ownTexts(this) + children.flatMap { it.texts() }

/** Taps the first enabled control that shows [text], else one that shows it with spaces around, as a finger would. */
fun click(activity: Activity, text: String) {
    val controls = semanticsNodes(activity).filter { SemanticsActions.OnClick in it.config && SemanticsProperties.Disabled !in it.config }
    val node = controls.firstOrNull { text in it.texts() } ?: controls.first { text.trim() in it.texts().map(String::trim) }
    node.config[SemanticsActions.OnClick].action!!.invoke()
    ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
}

/** Types [value] into the text field labelled [label]. */
fun type(activity: Activity, label: String, value: String) {
    val node = semanticsNodes(activity).first { SemanticsActions.SetText in it.config && label in it.texts() }
    node.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
    ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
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
