package org.obvivio.field

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.obvivio.field.data.FieldApiClient
import org.obvivio.field.data.Programme
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper
import org.webrtc.SurfaceViewRenderer
import java.util.concurrent.TimeUnit

/**
 * Start (Preparing, then Live, and the viewer count once the service's viewer has answered
 * the offer), flip the camera (the preview shows the front camera), mute and unmute, stop (the
 * service's stream ends), leave a live broadcast through the leave dialog; a second start before
 * a stop is refused with the engine's message.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LiveBroadcastTest {
    @Test
    fun broadcastFlipMuteStopAndLeave() = runApp { services, controller ->
        val activity = controller.get()
        // Frames come as the clock moves, so the screen can be read while its progress bar runs.
        ShadowChoreographer.setPaused(true)
        try {
            signInWithPin(services, activity, Programme.SM)
            click(activity, "Live Class")
            assertShown(activity, "Safe Sites, Aliganj")
            click(activity, "Open class")
            assertShown(activity, "participants on the class form")
            tap(activity, "Live Stream")
            assertShown(activity, "Ready to broadcast")
            click(activity, "Start Broadcasting to All Viewers")
            // The broadcast waits for a GPS fix at the venue.
            assertShown(activity, "Preparing broadcast…")
            val stopGps = gpsAtVenue()
            assertShown(activity, "Live · waiting for viewers", 20)
            assertShown(activity, "• 1 viewers", 20)
            val stream = services.live.streams.values.single()
            assertEquals("Live", stream.status)
            assertEquals(listOf(501, 1), listOf(stream.request.getInt("batchId"), stream.request.getInt("day")))
            assertEquals(26.887, stream.location.getDouble("latitude"), 1e-6)
            assertEquals(0xFF1E8C82.toInt(), preview(activity))

            click(activity, " Flip")
            waitFor { preview(activity) == 0xFFE8893A.toInt() }
            click(activity, " Mute")
            assertShown(activity, " Unmute")
            click(activity, " Unmute")
            assertShown(activity, " Mute")
            click(activity, "Stop Broadcasting")
            assertShown(activity, "Broadcast stopped")
            assertEquals("Ended", stream.status)
            // Stopped, the screen leaves without asking: Continue goes back to the class.
            click(activity, " Continue")
            assertShown(activity, "participants on the class form")
            tap(activity, "Live Stream")
            assertShown(activity, "Ready to broadcast")
            click(activity, "Start Broadcasting to All Viewers")
            assertShown(activity, "Live · waiting for viewers", 20)
            click(activity, " Home")
            assertShown(activity, "Leave live broadcast?")
            click(activity, "Stop and Leave")
            assertShown(activity, "Live Drill Standby")
            assertTrue(services.live.streams.values.all { it.status == "Ended" })

            // The engine itself refuses a second start while its broadcast runs.
            val api = FieldApiClient(activity, liveUrl = "https://field.example/MobileApi/FieldLive.ashx")
            val engine = NativeLiveEngine(activity, object : LiveSignaling {
                override suspend fun call(action: String, body: JSONObject) = withContext(Dispatchers.IO) { callFieldLive(api, Programme.SM, action, body, 501, 1, 0) }
            }) { _, _, _ -> }
            val status = mutableStateOf("")
            val busy = mutableStateOf(false)
            val view = SurfaceViewRenderer(activity)
            MainScope().launch {
                startLiveStream(activity, Programme.SM, engine, view, ProgramGateway(activity), status, busy)
                startLiveStream(activity, Programme.SM, engine, view, ProgramGateway(activity), status, busy)
            }
            waitFor { status.value.isNotEmpty() }
            assertEquals("Stop the previous broadcast before starting again.", status.value)
            assertEquals(listOf("Ended", "Ended", "Live"), services.live.streams.values.sortedBy { it.id }.map { it.status })
            engine.close()
            waitFor { services.live.streams.values.all { it.status == "Ended" } }
            stopGps()
        } finally {
            ShadowChoreographer.setPaused(false)
        }
    }

    /** EPEP broadcasts by class, with its EPEP session and no GPS fix. */
    @Test
    fun epepBroadcast() = runApp { services, controller ->
        val activity = controller.get()
        signInWithPin(services, activity, Programme.EPEP)
        activity.setContent { NativeEpepLiveScreen(activity, 7, 2, {}, {}) }
        assertShown(activity, "Live Stream · Class 2")
        click(activity, "Start Broadcasting to All Viewers")
        assertShown(activity, "• 1 viewers", 20)
        val stream = services.live.streams.values.single()
        assertEquals(listOf("EPEP", 7, 0), listOf(stream.request.getString("programme"), stream.request.getInt("classId"), stream.request.getInt("batchId")))
        assertFalse(stream.location.has("latitude"))
        click(activity, "Stop Broadcasting")
        assertShown(activity, "Broadcast stopped")
        assertEquals("Ended", stream.status)
    }

    /** The colour at the centre of the broadcast preview as the screen draws it. */
    private fun preview(activity: Activity): Int {
        fun find(view: View): SurfaceViewRenderer? = view as? SurfaceViewRenderer ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        val renderer = find(activity.window.decorView)!!
        val bitmap = Bitmap.createBitmap(renderer.width, renderer.height, Bitmap.Config.ARGB_8888)
        renderer.draw(Canvas(bitmap))
        return bitmap.getPixel(renderer.width / 2, renderer.height / 2)
    }

    private fun waitFor(seconds: Int = 20, done: () -> Boolean) {
        val end = System.nanoTime() + seconds * 1_000_000_000L
        while (!done() && System.nanoTime() < end) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            Thread.sleep(50)
        }
        assertTrue(done())
    }
}
