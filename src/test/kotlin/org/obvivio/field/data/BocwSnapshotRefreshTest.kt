/*
 * Checks which saved UPBOCW copies `BocwSnapshotRefresh.refresh` re-downloads after acknowledged
 * records, and when it reports that a retry is needed. Storage is an in-memory map of key to JSON
 * and saved-at time. The fetch lambda logs each request as "action body" and can throw for one
 * chosen class. Every record here is acknowledged at 100 unless it is pending, so a copy counts as
 * stale when it was saved before 100.
 */
package org.obvivio.field.data

import java.io.IOException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Which kept UPBOCW copies a sync's acknowledgements refresh, and when a refresh is to be tried again. */
@RunWith(RobolectricTestRunner::class)
class BocwSnapshotRefreshTest {
    /**
     * Key to (JSON, time saved); the keys the code uses are "native-bootstrap" and
     * "native-class-<id>".
     */
    private val snapshots = mutableMapOf<String, Pair<String, Long>>()
    private val fetched = mutableListOf<String>()

    /**
     * The id joins kind and payload so each record is distinct; the last argument, 100, is the
     * acknowledgement time the refresh compares against.
     */
    private fun record(kind: RecordKind, payload: JSONObject, programme: Programme = Programme.UPBOCW, state: DeliveryState = DeliveryState.SYNCED) =
        FieldRecord("$kind-$payload", "owner", programme, kind, 1, payload.toString(), state, 1, "", "", "", 1, 100)

    /**
     * Every write is stamped 1000, which is later than any acknowledgement here, so a refreshed
     * copy is never fetched again in the same test.
     */
    private fun refresh(records: List<FieldRecord>, failingClass: Int = 0) = BocwSnapshotRefresh.refresh(records, { snapshots[it] }, { key, value -> snapshots[key] = value to 1000L }) { action, body ->
        fetched += "$action $body"
        // A failingClass of 0 disables failures, since every class id used is positive.
        if (body.optInt("classId") == failingClass && failingClass > 0) throw IOException("offline")
        JSONObject().put("from", action)
    }

    @Test fun acknowledgedRecordsRefreshTheirClassAndTheBootstrapWhereTheCopyIsOlder() {
        snapshots["native-bootstrap"] = "{}" to 50L
        snapshots["native-class-7"] = "{}" to 150L
        val records = listOf(
            record(RecordKind.CLASS_START, JSONObject().put("classId", 5).put("batchId", 9)),
            record(RecordKind.ATTENDANCE, JSONObject().put("classId", 7)),
            record(RecordKind.CLASS_END, JSONObject().put("classId", 8), state = DeliveryState.PENDING),
            record(RecordKind.CLASS_START, JSONObject().put("classId", 6), Programme.EPEP),
        )
        assertFalse(refresh(records))
        // Class 5 has no copy yet and is fetched; class 7 (saved at 150) is newer, class 8 is
        // still pending, and class 6 belongs to EPEP, so none of those three is fetched. The
        // bootstrap (saved at 50) is fetched after the class, with an empty body.
        assertEquals(listOf("""class_details {"classId":5,"batchId":9}""", "bootstrap {}"), fetched)
        assertEquals("""{"from":"class_details"}""", snapshots.getValue("native-class-5").first)
        // Nothing newer was acknowledged since: nothing is fetched again.
        fetched.clear()
        assertFalse(refresh(records))
        assertEquals(emptyList<String>(), fetched)
    }

    /**
     * The import names only batch 9, so its kept classes are found through the bootstrap's class
     * list. Class 2 has no saved copy and is not fetched, and the bootstrap itself (saved at 500)
     * is fresh.
     */
    @Test fun anImportRefreshesTheKeptClassesOfItsBatchAndAFailedFetchAsksForARetry() {
        snapshots["native-bootstrap"] = """{"classes":[{"classId":1,"batchId":9},{"classId":2,"batchId":9},{"classId":3,"batchId":4}]}""" to 500L
        snapshots["native-class-1"] = "{}" to 10L
        snapshots["native-class-3"] = "{}" to 10L
        val records = listOf(record(RecordKind.PARTICIPANT_IMPORT, JSONObject().put("batchId", 9)), record(RecordKind.CLASS_END, JSONObject().put("classId", 3).put("batchId", 4)))
        // True because the fetch for class 1 threw; the fetch for class 3 still went ahead and was
        // saved, while class 1 keeps its old copy.
        assertTrue(refresh(records, failingClass = 1))
        assertEquals(setOf("""class_details {"classId":1,"batchId":9}""", """class_details {"classId":3,"batchId":4}"""), fetched.toSet())
        assertEquals("{}", snapshots.getValue("native-class-1").first)
        assertEquals("""{"from":"class_details"}""", snapshots.getValue("native-class-3").first)
    }
}
