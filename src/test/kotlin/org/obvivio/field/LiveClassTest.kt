/*
 * Drives the SM Live Class screen end to end. Each test runs inside liveClass, which starts the
 * services and the app, signs in with a PIN and opens Live Class before the body runs. The bodies
 * act as a user would, through click, tap, type and the GPS helpers captureAt and startAt. They
 * assert on the texts the screen shows, and follow the order the screen demands: a fresh fix near
 * the venue before a start, a signature before an end, and every class ended before the batch
 * completes.
 */
package org.obvivio.field

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.graphics.Bitmap
import android.provider.MediaStore
import android.net.Uri
import android.webkit.WebView
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.obvivio.field.data.ClassSummary
import org.obvivio.field.data.Programme
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import stubserver.Call

/** SM Live Class and the web hand-offs against the stand-in's batches (stubs/server/classes.json). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class LiveClassTest {
    /**
     * Year-month-day text from LocalDate.toString, matched against the dates in class rows, so the
     * expected rows follow the day the tests run.
     */
    private val today = LocalDate.now().toString()

    @Test
    fun overviewFiltersPagesAndRefresh() = liveClass { services, activity ->
        assertShown(activity, "Page 1 / 2")
        click(activity, "Next")
        assertShown(activity, "Heat Safety, Chowk")
        type(activity, "Search", "Chinhat")
        val found = assertShown(activity, "Welfare Schemes, Chinhat")
        assertTrue(found.toString(), "Safe Sites, Aliganj" !in found)
        type(activity, "Search", "")
        // From tomorrow on: the batches with a class today alone drop out.
        click(activity, "From: ")
        val tomorrow = LocalDate.now().plusDays(1)
        (ShadowDialog.getLatestDialog() as DatePickerDialog).run { updateDate(tomorrow.year, tomorrow.monthValue - 1, tomorrow.dayOfMonth); getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        val later = assertShown(activity, "From: $tomorrow")
        // The Alambagh batch has a class after today and stays listed; the Chinhat batch has only
        // today's class and drops out.
        assertTrue(later.toString(), "Tools and Safety, Alambagh" in later && "Welfare Schemes, Chinhat" !in later)
        clickDescribed(activity, "Clear filters")
        // Another device starts a class; the overview shows it once refreshed.
        services.legacy.actions.getValue("start_class")(Call(JSONObject().put("batchId", 501).put("day", 1).put("latitude", 26.885).put("longitude", 80.942), "", null))
        clickDescribed(activity, "Refresh")
        assertShown(activity, "Class 1 · $today · Running")
    }

    @Test
    fun startOnSite() = liveClass { _, activity ->
        openFirstClass(activity)
        // A start from this point is accepted, so it lies within 200 m of the first class's venue,
        // and the screen moves on to ending the class.
        startAt(activity, 26.8851, 80.9421)
        assertShown(activity, "End the class at the venue with your signature.")
    }

    @Test
    fun startRefusedWithoutFreshFixOrOffSite() = liveClass { _, activity ->
        openFirstClass(activity)
        tap(activity, "Start class")
        assertShown(activity, "Capture a fresh GPS fix before submitting.")
        captureAt(activity, 26.90, 80.96)
        tap(activity, "Start class")
        // 26.90, 80.96 is about 2.4 km from the 26.8851, 80.9421 that starts this class in
        // startOnSite: roughly 1.66 km north and 1.78 km east, far past the 200 m limit.
        assertShown(activity, "the start must be within 200 m")
        tap(activity, "Request location override")
        // The override request takes a fix of its own, reported after the tap, at the same
        // off-site point.
        reportFix(26.90, 80.96)
        assertShown(activity, "Start-location override request sent to Admin")
        assertShown(activity, "Start location override requested; waiting for Admin.")
    }

    @Test
    fun endNeedsSignature() = liveClass { _, activity ->
        openFirstClass(activity)
        startAt(activity, 26.8851, 80.9421)
        captureAt(activity, 26.8851, 80.9421)
        tap(activity, "End class")
        assertShown(activity, "Draw your signature in the box before ending the class.")
        sign(activity)
        type(activity, "Remarks", "All present")
        tap(activity, "End class")
        assertShown(activity, "Class ended.")
    }

    @Test
    fun completeBatch() = liveClass { _, activity ->
        click(activity, "Class 2 · $today · Scheduled")
        assertShown(activity, "Every class of the batch must end before the batch completes.")
        startAt(activity, 26.8561, 81.0051)
        captureAt(activity, 26.8561, 81.0051)
        sign(activity)
        tap(activity, "End class")
        assertShown(activity, "Class ended.")
        tap(activity, "Complete batch")
        assertShown(activity, "Batch completed.")
        // A submission whose caller is cancelled ends cancelled, not as a failed submission.
        val summary = ClassSummary(501, 2, "", "", today, "", false, false, false, "", false, 0, true, "")
        // The scope is cancelled before the call, so the operation runs under an already cancelled
        // job. runBlocking passes the resulting CancellationException out, and runCatching keeps
        // it.
        val cancelled = runCatching { runBlocking { coroutineScope {
            cancel()
            // Fresh states, a new pad and a new gateway are passed, so nothing is shared with the
            // open screen. The summary of batch 501, class 2 serves both as the state's value and
            // as the operation's target.
            submitClassOperation(activity, "complete", SignaturePad(), {}, mutableStateOf(null), mutableStateOf(true), ProgramGateway(activity), mutableStateOf(summary), mutableStateOf(null), mutableStateOf(""), {}, summary)
        } } }.exceptionOrNull()
        assertTrue("$cancelled", cancelled is CancellationException)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun startWithSelfie() = liveClass { _, activity ->
        type(activity, "Search", "Chinhat")
        openFirstClass(activity)
        captureAt(activity, 26.8721, 81.0521)
        tap(activity, "Start class")
        assertShown(activity, "Take a new start selfie showing 2 persons.")
        click(activity, "Take selfie (2 persons)")
        // The tap asked the camera for a photo. The intent's EXTRA_OUTPUT names the file that the
        // app then reads from its cache's camera folder.
        val camera = shadowOf(activity).nextStartedActivityForResult
        val photo = camera.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.lastPathSegment!!
        // A real 64 by 64 JPEG is written there before the result comes back. NATIVE graphics mode
        // makes the bitmap encode to real bytes.
        File(activity.cacheDir, "camera/$photo").outputStream().use { Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null)
        assertShown(activity, "Selfie captured.")
        tap(activity, "Refresh status")
        assertShown(activity, "Current server permissions refreshed.")
        tap(activity, "Start class")
        assertShown(activity, "Class started at the venue")
    }

    @Test
    fun downloadForOffline() = liveClass { _, activity ->
        tap(activity, "Download for offline")
        assertShown(activity, "downloaded for offline use")
        // With the network off, leaving Live Class and opening it again must draw on the
        // downloaded copy.
        setOnline(false)
        click(activity, "Home")
        click(activity, "Live Class")
        assertShown(activity, "Offline: the classes as last downloaded.")
        click(activity, "Manage batch")
        assertShown(activity, "Class 2 · ${LocalDate.now().plusDays(1)} · Scheduled · offline copy")
        click(activity, "Back to overview")
        openFirstClass(activity)
        assertShown(activity, "3 participants on the class form (offline copy).")
    }

    @Test
    fun webHandOffs() = liveClass { _, activity ->
        openFirstClass(activity)
        tap(activity, "Go to Class Management")
        // Waiting on a NUL character runs the looper and coroutine timers for up to a second,
        // returning early only if some text holds it. This gives the hand-off time to start an
        // activity.
        waitForText(activity, "\u0000", 1)
        assertTrue(shadowOf(activity).nextStartedActivity.dataString!!.startsWith("https://program.example/handoff/manage-class?batchId=501&ticket="))
        click(activity, "Home")
        click(activity, "Change Password")
        waitForText(activity, "\u0000", 1)
        // Change Password stays inside the app, so exactly one WebView must be in the activity's
        // view tree.
        val browser = views(activity.window.decorView).filterIsInstance<WebView>().single()
        assertTrue(shadowOf(browser).lastLoadedUrl, shadowOf(browser).lastLoadedUrl.startsWith("https://program.example/handoff/change-password?"))
    }

    /**
     * The first batch's name confirms that the overview has loaded before the body runs; settle
     * follows the body, before runApp closes the app.
     */
    private fun liveClass(test: (stubserver.ServiceStub, MainActivity) -> Unit) = runApp { services, controller ->
        setOnline(true)
        val activity = controller.get()
        signInWithPin(services, activity, Programme.SM)
        click(activity, "Live Class")
        assertShown(activity, "Safe Sites, Aliganj")
        test(services, activity)
        settle(activity)
    }

    private fun openFirstClass(activity: MainActivity) {
        click(activity, "Open class")
        assertShown(activity, "participants on the class form")
    }

    private fun startAt(activity: MainActivity, latitude: Double, longitude: Double) {
        captureAt(activity, latitude, longitude)
        tap(activity, "Start class")
        assertShown(activity, "Class started at the venue")
    }

    private fun captureAt(activity: MainActivity, latitude: Double, longitude: Double) {
        tap(activity, "Capture GPS")
        reportFix(latitude, longitude)
        assertShown(activity, "GPS captured")
    }
}
