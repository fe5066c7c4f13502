package org.obvivio.field

import android.app.Activity
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.TimeUnit
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities

private val app get() = ApplicationProvider.getApplicationContext<Application>()

/** The device's network: validated (online) or not. */
fun setOnline(online: Boolean) {
    val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
    val capabilities = ShadowNetworkCapabilities.newInstance()
    if (online) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
}

/** The device's GPS reports a fix here, now, to the app's listeners. */
fun reportFix(latitude: Double, longitude: Double) {
    ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
    val fix = Location(LocationManager.GPS_PROVIDER).also {
        it.latitude = latitude; it.longitude = longitude; it.accuracy = 5f
        it.time = System.currentTimeMillis(); it.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }
    shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
}

/** Taps the control whose icon is described as [description]. */
fun clickDescribed(activity: Activity, description: String) {
    val node = semanticsNodes(activity).first { n -> n.children.any { description in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() } && SemanticsActions.OnClick in n.config }
    node.config[SemanticsActions.OnClick].action!!.invoke()
    ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
}

/** Draws a stroke across the signature box, as a finger would. */
@OptIn(ExperimentalComposeUiApi::class)
fun sign(activity: Activity) {
    // Robolectric draws no frames, where Compose would lay out what changed: lay out first.
    views(activity.window.decorView).filterIsInstance<ViewRootForTest>().forEach { it.measureAndLayoutForTest() }
    val box = semanticsNodes(activity).first { "Signature" in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }.boundsInWindow
    val time = SystemClock.uptimeMillis()
    listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP).forEachIndexed { step, action ->
        activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 20L, action, box.left + 10 + step * 50f, box.top + 30f, 0))
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
    }
}

/** Waits until the app is idle (Sign out enabled for a while): work left queued would stall the next test's screens. */
fun settle(activity: Activity) {
    var idle = 0
    while (idle < 5) {
        waitForText(activity, "\u0000", 0)
        Thread.sleep(100)
        idle = if (semanticsNodes(activity).any { n -> SemanticsProperties.Disabled in n.config && n.children.any { "Sign out" in it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } } }) 0 else idle + 1
    }
}

fun views(view: View): List<View> = listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()
