package org.obvivio.field

import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.obvivio.field.data.FieldSessionStore
import org.obvivio.field.data.Programme
import org.obvivio.field.data.RecordKind
import org.robolectric.RobolectricTestRunner

/** A submitted draft is pending until a sync check sends it; a send whose reply broke off is settled by its receipt. */
@RunWith(RobolectricTestRunner::class)
class SyncTest {
    @Test
    fun draftsSyncAndABrokenOffSendIsSettledByItsReceipt() = runApp { services, controller ->
        val activity = controller.get()
        signInWithPin(services, activity, Programme.SM)
        // As when the sign-in's exchange failed: no Field session, so only a sync check sends, after making one.
        FieldSessionStore(activity).clear(Programme.SM)
        saveDraft(activity, RecordKind.SET_CLASS_DATE, "Class ID *" to "7101", "Class date (YYYY-MM-DD) *" to "2026-03-02")
        assertShown(activity, "Review only : 1")
        submitDraft(activity)
        tap(activity, "Home")
        assertShown(activity, "Pending sync : 1")
        openSync(activity)
        tap(activity, "Sync now")
        assertShown(activity, "Sync checked: 1 sent, 0 need review.")
        tap(activity, "Home")
        assertShown(activity, "Synced : 1")
        assertEquals("2026-03-02", services.sync.records.values.single().getJSONObject("payload").getString("date"))

        services.sync.cutReplies.set(1)
        saveDraft(activity, RecordKind.COMPLETE_CLASS, "Class ID *" to "7101")
        assertShown(activity, "Draft saved on this device")
        submitDraft(activity)
        assertShown(activity, "Check receipt")
        tap(activity, "Check receipt")
        assertShown(activity, "The server receipt was verified")
        tap(activity, "Home")
        assertShown(activity, "Synced : 2")
        assertEquals(2, services.sync.records.size)
    }
}

/** From home, through the sync panel: a new draft of [kind] with [fields] typed, saved. */
fun saveDraft(activity: MainActivity, kind: RecordKind, vararg fields: Pair<String, String>) {
    openSync(activity)
    tap(activity, "New draft")
    tap(activity, kind.title)
    fields.forEach { (label, value) -> type(activity, label, value) }
    tap(activity, "Save draft")
}

/** From home: opens the saved draft from Sync and submits it. */
fun submitDraft(activity: MainActivity) {
    openSync(activity)
    tap(activity, "Open")
    tap(activity, "Submit for sync")
    assertShown(activity, "Saved for sync")
}

/** From home: taps the sync panel. */
fun openSync(activity: MainActivity) {
    tap(activity, assertShown(activity, "Pending sync").first { it.startsWith("Pending sync") })
    assertShown(activity, "Sync now")
}

/** Taps the control that shows [text] once it is there and enabled. */
fun tap(activity: Activity, text: String, seconds: Int = 10) {
    val end = System.nanoTime() + seconds * 1_000_000_000L
    while (runCatching { click(activity, text) }.isFailure) {
        check(System.nanoTime() < end) { "no enabled \"$text\" in ${screenTexts(activity)}" }
        waitForText(activity, "\u0000", 0)
    }
}
