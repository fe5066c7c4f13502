/*
 * Exercises class evidence, participants, scheme registrations and reschedules through the app's
 * screens, then checks what the service stub holds by calling its class_details action directly.
 * Files reach the app through a shadowed document picker. file writes a small image, and picks
 * answers the picker's result and registers a video duration, so length checks run without real
 * media. Work saved on the device reaches the stub only after a sync, either forced through the
 * Sync page or awaited with until. Each test ends with settle so queued work does not leak into
 * the next.
 */
package org.obvivio.field

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.TimeUnit
import java.io.File
import java.time.LocalDate
import java.time.ZoneOffset
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.obvivio.field.data.Programme
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

/** Class evidence, participants and scheme registrations, reschedules, against the stand-in (stubs/server/EvidenceDesk.kt); UPBOCW media: WorkspaceTest. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class EvidenceTest {
    /**
     * SM keeps class media on the Live Class page, with the counter showing a cap of three photos
     * and one video.
     */
    @Test
    fun smClassEvidenceOnTheClassPage() = runApp { services, controller ->
        val activity = controller.get()
        signInWithPin(services, activity, Programme.SM)
        click(activity, "Live Class")
        tap(activity, "Open class")
        assertShown(activity, "Photos: 0 / 3    Video: 0 / 1")
        tap(activity, "📷 Take Photo")
        cameraTakesPhoto(activity)
        assertShown(activity, "1 photos selected")
        tap(activity, "Submit Photos")
        assertShown(activity, "Class evidence saved on this device")
        // A video longer than a minute is refused; a short one is kept.
        tap(activity, "Choose Video")
        // 75 seconds is over the 60-second limit, so the pick is refused and nothing is attached.
        picks(activity, file(activity, "long.mp4"), seconds = 75)
        assertShown(activity, "Choose a video of at most 60 seconds.")
        tap(activity, "Choose Video")
        // The default 20-second duration passes the check.
        picks(activity, file(activity, "class.mp4"))
        assertShown(activity, "class.mp4")
        tap(activity, "Submit Video")
        assertShown(activity, "Choose Video")
        tap(activity, "Choose document")
        picks(activity, file(activity, "attendance.jpg"))
        assertShown(activity, "attendance.jpg")
        tap(activity, "Submit Document")
        assertShown(activity, "Choose document")
        syncNow(activity)
        // Called with the first field token, the stub's class_details for class 5011 must list the
        // three items as Photo, Video and SignedAttendance, the order they were submitted.
        val evidence = services.field.actions.getValue("class_details")(stubserver.Call(JSONObject().put("classId", 5011), "", services.fieldTokens.values.first())) as JSONObject
        assertEquals(listOf("Photo", "Video", "SignedAttendance"), evidence.rows("evidence").map { it.getString("type") })
        // Opened again, the class shows what the service holds; a photo removed goes once synced.
        openClass(activity)
        // The counters now come from the service: one photo and one video.
        assertShown(activity, "Photos: 1 / 3    Video: 1 / 1")
        tap(activity, "Remove")
        // Remove asks for confirmation in a dialog, and the delete is queued on the device until
        // the next sync.
        clickInDialog("Remove")
        assertShown(activity, "Delete class media saved on this device")
        syncNow(activity)
        openClass(activity)
        // After the sync the photo count drops to zero while the video stays.
        assertShown(activity, "Photos: 0 / 3    Video: 1 / 1")
        settle(activity)
    }

    @Test
    fun epepClassEvidenceOnTheWorkspaceClass() = runApp { services, controller ->
        val activity = controller.get()
        signInWithPin(services, activity, Programme.EPEP)
        tap(activity, "Day 1 · Work readiness")
        tap(activity, "Start class")
        // Start class must reach the synced state, allowed up to 30 seconds.
        assertShown(activity, "Start class · Synced", 30)
        tap(activity, "Take photo")
        cameraTakesPhoto(activity)
        assertShown(activity, "photo.jpg")
        tap(activity, "Save evidence")
        // EPEP's videos have no length limit.
        tap(activity, "Video")
        tap(activity, "Choose file")
        // The same 75-second length that SM refuses is accepted here.
        picks(activity, file(activity, "class.mp4"), seconds = 75)
        assertShown(activity, "class.mp4")
        tap(activity, "Save evidence")
        // Synced, the service holds both with their bytes, and the class read again shows them; a remove takes one away.
        activity.until { details(services, 8101).rows("evidence").size == 2 && screenTexts(activity).count { it == "Remove" } == 2 }
        val evidence = details(services, 8101).rows("evidence")
        assertEquals(listOf("Photo", "Video"), evidence.map { it.getString("evidenceType") })
        // Each row's uploadId must point at non-empty bytes that the sync stub received.
        assertTrue(evidence.all { services.sync.uploaded(it.getString("uploadId"))!!.isNotEmpty() })
        tap(activity, "Remove")
        // One Remove takes the photo away, leaving only the video both on the stub and on screen.
        activity.until { details(services, 8101).rows("evidence").map { it.getString("evidenceType") } == listOf("Video") && screenTexts(activity).count { it == "Remove" } == 1 }
        settle(activity)
    }

    @Test
    fun participantsAndSchemeRegistrationsOnAWorkspaceClass() = runApp { services, controller ->
        val activity = controller.get()
        // GPS reports the venue only while the class starts, and it is stopped once the start has
        // synced.
        val stop = gpsAtVenue()
        signInWithPin(services, activity, Programme.UPBOCW)
        tap(activity, "Day 1 · Site safety")
        tap(activity, "Start class")
        assertShown(activity, "Start class · Synced", 30)
        stop()
        // A mandatory field left empty, then the photo, refuse the participant with the form's messages.
        type(activity, "Name", "Kiran Pal")
        type(activity, "ID number", "4321")
        tap(activity, "Save participant")
        // Validation reports one missing field at a time, the mobile number before the photo.
        assertShown(activity, "Mobile number is required.")
        type(activity, "Mobile number", "9876543210")
        tap(activity, "Save participant")
        assertShown(activity, "Participant photo is required.")
        tap(activity, "Choose photo")
        picks(activity, file(activity, "kiran.jpg"))
        assertShown(activity, "kiran.jpg")
        tap(activity, "Save participant")
        assertShown(activity, "Participant saved on this device")
        // The first participant is deleted; the next is edited, with a photo.
        tap(activity, "Delete")
        // Delete needs a second tap to confirm, and the deletion is queued on the device.
        tap(activity, "Confirm delete")
        assertShown(activity, "Delete participant saved on this device")
        // The deleted participant's name must leave the list before the next one is edited.
        activity.until { "Raju Pal" !in screenTexts(activity) }
        tap(activity, "Edit")
        assertShown(activity, "Edit Seema Devi")
        type(activity, "Name", "Seema Devi Verma")
        type(activity, "Mobile number", "9123456780")
        tap(activity, "Choose photo")
        picks(activity, file(activity, "seema.jpg"))
        assertShown(activity, "seema.jpg")
        tap(activity, "Save participant")
        // The stub must hold the edited participant first, then the untouched one, then the new
        // one.
        activity.until { details(services, 9101).rows("participants").map { it.getString("name") } == listOf("Seema Devi Verma", "Anil Kumar", "Kiran Pal") }
        // Every participant given a photo in this test has it stored under /media/ on the stub;
        // the one never edited is exempt.
        assertTrue(details(services, 9101).rows("participants").all { it.getString("name") == "Anil Kumar" || it.getString("photoPath").startsWith("/media/") })

        // A scheme registration needs its screenshot; synced, the class shows it masked, and a delete takes it away.
        tap(activity, "Register scheme")
        tap(activity, "Worker pension")
        type(activity, "Registration number", "PEN-20261234")
        tap(activity, "Submit registration")
        // Without a screenshot the registration is refused with this message.
        assertShown(activity, "Attach confirmation screenshot.")
        tap(activity, "Choose screenshot")
        picks(activity, file(activity, "receipt.jpg"))
        assertShown(activity, "receipt.jpg")
        tap(activity, "Submit registration")
        // The number is shown masked: eight asterisks, then its last four digits, here 1234.
        assertShown(activity, "Worker pension · ********1234", 30)
        // Edited to a new number without a new screenshot, it stays the one registration.
        tap(activity, "Edit registration")
        type(activity, "Registration number", "PEN-20265678")
        tap(activity, "Submit registration")
        // An edit may omit the screenshot; the number changes and the class still shows it masked.
        assertShown(activity, "Worker pension · ********5678", 30)
        // The stub holds exactly one registration row, carrying the new masked number.
        assertEquals(listOf("********5678"), details(services, 9101).rows("registrations").map { it.getString("numberMasked") })
        tap(activity, "Delete registration")
        tap(activity, "Confirm delete")
        activity.until { details(services, 9101).rows("registrations").isEmpty() }
        settle(activity)
    }

    @Test
    fun rescheduleOfAWorkspaceClassPreviewedThenSubmitted() = runApp { services, controller ->
        val activity = controller.get()
        signInWithPin(services, activity, Programme.UPBOCW)
        // Today is taken at UTC+05:30, and every expected date below is derived from it.
        val today = LocalDate.now(ZoneOffset.ofHoursMinutes(5, 30))
        tap(activity, "Day 1 · Site safety")
        assertShown(activity, "Reschedule to (YYYY-MM-DD)")
        type(activity, "Reschedule to (YYYY-MM-DD)", today.plusDays(3).toString())
        type(activity, "Remarks", "no")
        tap(activity, "Preview")
        // Preview checks the reason first. With a reason chosen, the two-letter remark then fails
        // the five-character minimum.
        assertShown(activity, "Choose a reason.")
        type(activity, "Reason", "Other unforeseen circumstances")
        tap(activity, "Preview")
        assertShown(activity, "Explain the reason in at least five characters.")
        type(activity, "Remarks", "Venue flooded")
        tap(activity, "Preview")
        // The preview shifts each day by the same three days: Day 1 goes from today to today+3,
        // and Day 2 from today+1 to today+4.
        assertShown(activity, "Day 1: $today → ${today.plusDays(3)}")
        assertShown(activity, "Day 2: ${today.plusDays(1)} → ${today.plusDays(4)}")
        tap(activity, "Submit reschedule")
        assertShown(activity, "Labour Chowk, Alambagh · ${today.plusDays(3)} · Scheduled", 30)
        // The stub's classes 9101 and 9102 must carry today+3 and today+4 once the sync is done.
        activity.until { listOf(9101, 9102).map { details(services, it).getJSONObject("class").getString("date") } == listOf(today.plusDays(3), today.plusDays(4)).map { it.toString() } }
        // The class list, read again, has both on their new dates.
        tap(activity, "Reports")
        tap(activity, "Classes")
        assertShown(activity, "${today.plusDays(3)} · Scheduled")
        assertShown(activity, "${today.plusDays(4)} · Scheduled")
        settle(activity)
    }

    /**
     * Reaches the class page again through Home, so the page shows what the service now holds.
     */
    private fun openClass(activity: MainActivity) {
        tap(activity, "Home")
        tap(activity, "Live Class")
        tap(activity, "Open class")
    }

    /**
     * Forces a sync from the Sync page and waits for its completion message.
     */
    private fun syncNow(activity: MainActivity) {
        click(activity, "Home")
        openSync(activity)
        tap(activity, "Sync now")
        assertShown(activity, "Sync checked")
    }
}

/** The class's details as the service gives them to the signed-in account. */
private fun details(services: stubserver.ServiceStub, classId: Int) =
    services.field.actions.getValue("class_details")(stubserver.Call(JSONObject().put("classId", classId), "", services.fieldTokens.values.first())) as JSONObject

/** A file on the device, as a picker would offer it. */
fun file(activity: Activity, name: String): File = File(activity.cacheDir, name).apply {
    // Writes a 32×32 JPEG at quality 90 whatever the name, so .mp4 files hold image bytes too. A
    // video's length comes only from the metadata that picks registers.
    outputStream().use { Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
}

/** The document picker the app opened returns [file]; a video lasts [seconds]. */
fun picks(activity: Activity, file: File, seconds: Int = 20) {
    val uri = Uri.fromFile(file)
    // The duration is registered in milliseconds for this URI, so 75 seconds becomes "75000" for
    // any MediaMetadataRetriever reading it.
    ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(ApplicationProvider.getApplicationContext(), uri), MediaMetadataRetriever.METADATA_KEY_DURATION, "${seconds * 1000}")
    // Takes the activity the app last started for a result, so a tap that opens the picker must
    // come first. The reply carries RESULT_OK and the file's URI.
    val picker = shadowOf(activity).nextStartedActivityForResult
    shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
}

/** Taps the control that shows [text] in the dialog the screen opened. */
fun clickInDialog(text: String) {
    // Flattens the tree depth-first, with each node before its children.
    fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::all)
    // The latest dialog's window must hold exactly one Compose root, since single fails otherwise.
    // Its unmerged tree keeps text nodes apart from the clickable node around them.
    val root = views(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<ViewRootForTest>().single().semanticsOwner.unmergedRootSemanticsNode
    // Picks the first clickable node in that order whose subtree holds a text equal to [text]. An
    // outer clickable that contains the text wins over an inner one.
    all(root).first { node -> SemanticsActions.OnClick in node.config && all(node).any { text in it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } } }
        .config[SemanticsActions.OnClick].action!!.invoke()
    // Runs 100 ms of the main looper so the click's effects apply before the caller reads the
    // screen.
    ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
}
