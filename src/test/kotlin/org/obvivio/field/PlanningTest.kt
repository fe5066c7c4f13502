/*
 * Drives the three planning pages of an SM user and asserts both on screen texts and on the
 * service's lists of locations and proposals. Saves go to the device first and sync later, so the
 * tests use MainActivity.until to keep the app running until the service's list shows the change.
 * They read that list under the planning object's lock. Locations and proposals share centre 603:
 * a proposal naming it puts its location in use.
 */
package org.obvivio.field

import android.app.Activity
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.obvivio.field.data.Programme
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Program Locations, Program Proposals and My Ledger against the planning stand-in. */
@RunWith(RobolectricTestRunner::class)
class PlanningTest {
    /**
     * No venue name refused; GPS fix, photo, an incomplete draft kept and reopened, submitted
     * and synced; an unused location deleted, a used one refused.
     */
    @Test
    fun locations() = runApp { services, controller ->
        val activity = controller.get()
        // The returned function is kept so that the venue fixes can be stopped at the end of the
        // test.
        val stopGps = gpsAtVenue()
        signInWithPin(services, activity, Programme.SM)
        click(activity, "Program Locations")
        assertShown(activity, "Kisan Bhawan, Nawabganj")
        tap(activity, "Submit venue")
        // Nothing is filled yet, so one message covers every missing venue field.
        assertShown(activity, "Complete all venue details, district and photo.")

        tap(activity, "Capture GPS and place")
        assertShown(activity, "GPS 26.88700, 80.94700 · accuracy 8 m")
        type(activity, "Venue name", "Gram Sabha Hall, Bakshi Ka Talab")
        click(activity, "District: choose")
        click(activity, "Lucknow")
        type(activity, "Place", "Bakshi Ka Talab")
        click(activity, "Take venue photo")
        val camera = shadowOf(activity).nextStartedActivityForResult
        val photo = camera.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.lastPathSegment!!
        File(activity.cacheDir, "camera/$photo").outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null)
        assertShown(activity, "Venue photo captured.")
        tap(activity, "Save incomplete draft")
        assertShown(activity, "Incomplete venue draft saved on this device.")
        // A saved incomplete draft is marked Review only; once the venue is fully submitted, the
        // mark is gone.
        assertShown(activity, "Review only")

        // Back on the page later, the editor holds the draft.
        tap(activity, "Home")
        tap(activity, "Program Locations")
        var texts = assertShown(activity, "Saved venue draft")
        listOf("District: Lucknow", "Venue photo attached.", "GPS 26.88700, 80.94700 · accuracy 8 m").forEach { assertTrue(it, it in texts) }
        // Typed values are editable text, not the Text property that screenTexts reads, so the
        // field contents are taken from EditableText.
        val fields = semanticsNodes(activity).mapNotNull { it.config.getOrNull(SemanticsProperties.EditableText)?.text }
        assertTrue(fields.toString(), "Gram Sabha Hall, Bakshi Ka Talab" in fields && "Bakshi Ka Talab" in fields)
        type(activity, "Village", "Itaunja")
        type(activity, "Address", "Near the block office, Bakshi Ka Talab")
        tap(activity, "Submit venue")
        assertShown(activity, "Program location saved on this device. It will sync automatically when connected.")
        // Sync runs in the background, so the app is kept running until the service holds the new
        // venue, for up to 30 s.
        activity.until { synchronized(services.planning) { services.planning.locations.any { it.getString("name") == "Gram Sabha Hall, Bakshi Ka Talab" && it.getString("district") == "Lucknow" } } }
        tap(activity, "Refresh")
        texts = assertShown(activity, "Lucknow · Near the block office, Bakshi Ka Talab")
        assertTrue(texts.toString(), "New venue" in texts && "Pending approval" in texts && "Review only" !in texts)

        // The list was read before a proposal named the centre: the service's copy decides.
        synchronized(services.planning) { services.planning.proposals += JSONObject().put("id", 709).put("owner", "sm-101").put("programId", 11).put("trainingCentreId", 603) }
        tap(activity, "Delete")
        assertShown(activity, "This location is in use and cannot be deleted.")
        synchronized(services.planning) { services.planning.proposals.removeAll { it.getInt("id") == 709 } }
        tap(activity, "Delete")
        texts = assertShown(activity, "Unused location deleted.")
        assertFalse(texts.toString(), "Kisan Bhawan, Nawabganj" in texts)
        // 603 is the centre that Kisan Bhawan, Nawabganj had; no location may keep it.
        assertTrue(services.planning.locations.none { it.getInt("trainingCentreId") == 603 })
        stopGps()
    }

    /**
     * A new proposal without a programme is sent back by the service; opened again, given one
     * and saved, it reaches the service; a proposal of the service is edited and submitted.
     */
    @Test
    fun proposals() = runApp { services, controller ->
        val activity = controller.get()
        signInWithPin(services, activity, Programme.SM)
        click(activity, "Program Proposals")
        tap(activity, "New proposal")
        tap(activity, "Kisan Bhawan, Nawabganj")
        type(activity, "Start date (YYYY-MM-DD)", "2026-10-05")
        type(activity, "Expected participants", "25")
        tap(activity, "Submit proposal")
        // Waits up to 30 s instead of 10, because the missing programme is reported back only
        // after the proposal has gone to the service.
        assertShown(activity, "Choose a programme for this proposal.", 30)

        tap(activity, "Open")
        tap(activity, "Shramik Mitra Orientation")
        tap(activity, "Save proposal")
        assertShown(activity, "Proposal saved on this device.")
        // The test expects the service to give this new proposal id 702.
        activity.until { synchronized(services.planning) { services.planning.proposals.any { it.getInt("id") == 702 } } }
        val saved = services.planning.proposals.single { it.getInt("id") == 702 }
        // A saved but unsubmitted proposal: programme 11, centre 603 from the chosen venue, the
        // typed date, 25 participants and submit false.
        assertEquals("11 603 2026-10-05 25 false", listOf("programId", "trainingCentreId", "dateFrom", "expectedParticipants", "submit").joinToString(" ") { saved.get(it).toString() })

        tap(activity, "Edit")
        assertShown(activity, "Proposal 701")
        type(activity, "Expected participants", "40")
        tap(activity, "Submit proposal")
        // Submitting sets the proposal's submit flag on the service; only then is the new count of
        // 40 checked.
        activity.until { synchronized(services.planning) { services.planning.proposals.first { it.getInt("id") == 701 }.optBoolean("submit") } }
        assertEquals(40, services.planning.proposals.first { it.getInt("id") == 701 }.getInt("expectedParticipants"))
        tap(activity, "Refresh")
        val texts = assertShown(activity, "Shramik Mitra Orientation · Kisan Bhawan, Nawabganj")
        // The row keeps the proposal's own start date but shows the edited count and Submitted.
        assertTrue(texts.toString(), "From 2026-09-07 · 40 participants · Submitted" in texts)
    }

    /** The account's ledger rows with their amounts and payment. */
    @Test
    fun ledger() = runApp { services, controller ->
        val activity = controller.get()
        signInWithPin(services, activity, Programme.SM)
        click(activity, "My Ledger")
        val texts = assertShown(activity, "LED-2026-0398")
        listOf("LED-2026-0412", "Paid", "Payable ₹4500  ·  Approved ₹4500  ·  Paid ₹4500", "Payment UTR 2026071512345 · 2026-08-05", "Submitted", "Venue receipt awaited.")
            .forEach { assertTrue(it, it in texts) }
    }
}

/** Runs the app until [condition] holds, for up to 30 s. */
fun MainActivity.until(condition: () -> Boolean) {
    // 30 s in nanoseconds. The limit is checked against the clock, so a condition that stays false
    // fails and shows the screen's texts.
    val end = System.nanoTime() + 30_000_000_000L
    while (!condition()) {
        check(System.nanoTime() < end) { "not reached; the screen shows ${screenTexts(this)}" }
        // With zero seconds, waitForText idles the looper for 50 ms and returns, so each pass lets
        // the app run a little before the condition is read again.
        waitForText(this, "\u0000", 0)
    }
}
