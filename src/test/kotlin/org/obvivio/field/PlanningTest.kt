package org.obvivio.field

import android.app.Activity
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.obvivio.field.data.Programme
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A13-A15: Program Locations, Program Proposals and My Ledger against the planning stand-in. */
@RunWith(RobolectricTestRunner::class)
class PlanningTest {
    /** A13: GPS fix, photo, an incomplete draft kept and reopened; delete an unused location, a used one refused. */
    @Test
    fun locations() = runApp { services, controller ->
        val activity = controller.get()
        goOnline()
        val stopGps = gpsAtVenue()
        signInWithPin(services, activity, Programme.SM)
        click(activity, "Program Locations")
        assertShown(activity, "Kisan Bhawan, Nawabganj")
        click(activity, "Save incomplete draft")
        assertShown(activity, "Enter a venue name.")

        click(activity, "Capture GPS and place")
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
        click(activity, "Save incomplete draft")
        assertShown(activity, "Incomplete venue draft saved on this device.")
        assertShown(activity, "Review only")

        // Back on the page later, the editor holds the draft.
        click(activity, "Home")
        click(activity, "Program Locations")
        var texts = assertShown(activity, "Saved venue draft")
        listOf("District: Lucknow", "Venue photo attached.", "GPS 26.88700, 80.94700 · accuracy 8 m").forEach { assertTrue(it, it in texts) }
        val fields = semanticsNodes(activity).mapNotNull { it.config.getOrNull(SemanticsProperties.EditableText)?.text }
        assertTrue(fields.toString(), "Gram Sabha Hall, Bakshi Ka Talab" in fields && "Bakshi Ka Talab" in fields)

        // The list was read before a batch was planned at the centre: the service's copy decides.
        assertShown(activity, "Kisan Bhawan, Nawabganj")
        synchronized(services.planning) { services.planning.proposals += JSONObject().put("id", 702).put("owner", "sm-101").put("programId", 11).put("trainingCentreId", 603) }
        click(activity, "Delete")
        assertShown(activity, "This location is in use and cannot be deleted.")
        synchronized(services.planning) { services.planning.proposals.removeAll { it.getInt("id") == 702 } }
        click(activity, "Delete")
        texts = assertShown(activity, "Unused location deleted.")
        assertFalse(texts.toString(), "Kisan Bhawan, Nawabganj" in texts)
        assertTrue(services.planning.locations.none { it.getInt("trainingCentreId") == 603 })
        stopGps()
    }

    /** A15: the account's ledger rows with their amounts and payment. */
    @Test
    fun ledger() = runApp { services, controller ->
        val activity = controller.get()
        goOnline()
        signInWithPin(services, activity, Programme.SM)
        click(activity, "My Ledger")
        val texts = assertShown(activity, "LED-2026-0398")
        listOf("LED-2026-0412", "Paid", "Payable ₹4500  ·  Approved ₹4500  ·  Paid ₹4500", "Payment UTR 2026071512345 · 2026-08-05", "Submitted", "Venue receipt awaited.")
            .forEach { assertTrue(it, it in texts) }
    }
}
