/*
 * Exercises the sync queue in `FieldDatabase`. `saveForSync` returns a record id; `claimNext`
 * leases the next due record whose dependencies are delivered and returns a claim with an attempt
 * count. `acknowledge` or `fail` then settles that claim only while its lease still holds.
 * Reviewed records leave the sending path, and a single reconciliation check may be prepared for
 * them.
 */
package org.obvivio.field.data

import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FieldDatabaseTest {
    private val db = FieldDatabase(ApplicationProvider.getApplicationContext())
    private val owner = "trainer"

    @After fun close() = db.close()

    /**
     * Every record uses class 5, so an attendance record depends on the start record queued before
     * it.
     */
    private fun queue(kind: RecordKind) = db.saveForSync(owner, Programme.SM, kind, JSONObject().put("classId", 5), null)
    private fun state(id: String) = db.records(owner, Programme.SM).single { it.id == id }.state

    @Test fun aRecordWaitsForItsDependencyAndAFailedClaimWaitsForItsRetryTime() {
        val start = queue(RecordKind.CLASS_START)
        val attendance = queue(RecordKind.ATTENDANCE)
        val first = db.claimNext(owner, Programme.SM)!!
        assertEquals(start, first.recordId)
        assertEquals(1, first.attempt)
        // Failing back to PENDING with a retry time a minute ahead keeps the start from being
        // claimed until then.
        db.fail(first, DeliveryState.PENDING, "Offline", System.currentTimeMillis() + 60_000)
        // The start is not due and the attendance waits for it.
        assertNull(db.claimNext(owner, Programme.SM))
        // Nothing is claimable, yet deferred work is reported, so a caller can tell waiting from
        // empty.
        assertTrue(db.hasDeferredWork(owner, Programme.SM))
        db.retry(owner, start)
        val again = db.claimNext(owner, Programme.SM)!!
        // `retry` makes the start due at once, and the new claim counts as attempt 2.
        assertEquals(2, again.attempt)
        // The acknowledgement matches the record id and revision 1, so it is accepted; the start
        // becomes SYNCED, and only then is the attendance claimable.
        assertTrue(db.acknowledge(again, JSONObject().put("recordId", start).put("revision", 1).put("serverId", "71")))
        assertEquals(DeliveryState.SYNCED, state(start))
        assertEquals(attendance, db.claimNext(owner, Programme.SM)!!.recordId)
    }

    @Test fun aLeasedChangeIsNotHandedOutUntilItsLeaseRunsOut() {
        val id = queue(RecordKind.FEEDBACK)
        val claimed = db.claimNext(owner, Programme.SM)!!
        assertNull(db.claimNext(owner, Programme.SM))
        // A record under a live lease cannot be replaced.
        assertFalse(db.replaceQueuedRecord(owner, id, "{}", 0))
        // The lease runs out (the process that held it is gone).
        db.writableDatabase.execSQL("UPDATE queue SET lease_until = 0")
        val reclaimed = db.claimNext(owner, Programme.SM)!!
        assertEquals(id, reclaimed.recordId)
        // The old claim lost its lease: its acknowledgement and failure change nothing.
        assertFalse(db.acknowledge(claimed, JSONObject().put("recordId", id).put("revision", 1)))
        db.fail(claimed, DeliveryState.NEEDS_REVIEW, "late")
        // The stale claim's late failure is ignored; the state stays SENDING from the newer claim.
        assertEquals(DeliveryState.SENDING, state(id))
    }

    @Test fun reviewBlocksSendingAndOnlyAnUncertainOneWaitsForItsReceipt() {
        val id = queue(RecordKind.FEEDBACK)
        val change = db.claimNext(owner, Programme.SM)!!
        // An acknowledgement of another revision is refused and blocks the record for review.
        assertFalse(db.acknowledge(change, JSONObject().put("recordId", id).put("revision", 2)))
        assertEquals(DeliveryState.NEEDS_REVIEW, state(id))
        assertNull(db.claimNext(owner, Programme.SM))
        assertTrue(db.canReconcile(owner, id))
        val check = db.prepareReconciliation(owner, id)!!
        // Preparing a reconciliation uses up the chance; after the check fails with
        // allowServerResolution, no new check can be prepared.
        assertFalse(db.canReconcile(owner, id))
        db.fail(check, DeliveryState.NEEDS_REVIEW, "Fix the class date", allowServerResolution = true)
        assertFalse(db.canReconcile(owner, id))
        assertNull(db.prepareReconciliation(owner, id))
    }
}
