/*
 * Drives the app's screens through one scheme-registration draft from start to finish. The draft
 * is first refused for a missing required field. It is then saved and listed in history, and sent
 * back by the sync service for a missing screenshot. Finally it is corrected with a new number and
 * a picked screenshot, and synced. At the end the test reads what the sync service stored, both
 * the record payload and the uploaded file chunks.
 */
package org.obvivio.field

import android.app.Activity
import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.obvivio.field.data.Programme
import org.obvivio.field.data.RecordKind
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import kotlin.random.Random

/** A draft by kind (a required field left empty is refused), its history, and its review and correction after the service sent it back. */
@RunWith(RobolectricTestRunner::class)
class DraftTest {
    @Test
    fun aDraftIsSavedListedSentBackCorrectedAndSynced() = runApp { services, controller ->
        val activity = controller.get()
        signInWithPin(services, activity, Programme.SM)
        val fields = arrayOf("Class ID *" to "7101", "Batch ID *" to "501", "Scheme ID *" to "1")
        // Only the three starred fields are filled in, so the required registration number is
        // still empty and the save is refused with the message checked next.
        saveDraft(activity, RecordKind.SCHEME_REGISTRATION, *fields)
        assertShown(activity, "Enter Registration number.")
        type(activity, "Registration number *", "REG-1001")
        tap(activity, "Save draft")
        assertShown(activity, "Draft saved on this device")
        assertShown(activity, "Review only : 1")
        openSync(activity)
        tap(activity, "History")
        assertShown(activity, "Scheme registration · Review only")

        // The service sends it back: a registration needs its screenshot.
        tap(activity, "Home")
        submitDraft(activity)
        assertShown(activity, "Add a current screenshot of the portal receipt.")
        tap(activity, "Open")
        tap(activity, "Health cover")
        type(activity, "Corrected registration number", "REG-7788")
        // The random bytes use a fixed seed, so the file's content is the same on every run.
        val screenshot = File(activity.cacheDir, "receipt.png").apply { writeBytes(Random(7).nextBytes(300_000)) }
        tap(activity, "Attach confirmation screenshot")
        // Answers the picker the app opened with the file's Uri, as a document picker would.
        shadowOf(activity).run { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(screenshot))) }
        assertShown(activity, "Replace confirmation screenshot")
        tap(activity, "Save corrected registration")
        tap(activity, "Home")
        assertShown(activity, "Synced : 1")
        val stored = services.sync.records.values.single().getJSONObject("payload")
        // The stored scheme id is 2, not the 1 typed into the draft, so the service holds the
        // corrected record rather than the first draft.
        assertEquals("REG-7788 2", "${stored.getString("registrationNumber")} ${stored.getInt("schemeId")}")
        val upload = services.sync.uploads.values.single()
        // The 300,000-byte screenshot arrives as two chunks, and their joined bytes must equal the
        // file byte for byte.
        assertEquals(2, upload.chunks.size)
        assertArrayEquals(screenshot.readBytes(), upload.bytes)
    }
}
