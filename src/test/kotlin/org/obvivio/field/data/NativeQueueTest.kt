/*
 * Tests the pure rules in `NativeQueue` that shape the EPEP and UPBOCW workspace from local
 * records. `epepStartDateAllowed` limits an offline start to the class day at the service's
 * offset. `classProjection` overlays pending or recently acknowledged date changes on a downloaded
 * class. `dependencies` lists the local records a new one must wait for, and `roster` merges
 * server participants with local additions, attendance and deletions. The timestamp 200 passed to
 * the projection and the roster acts as the copy's download time: an acknowledgement before it
 * means the server's data already holds the change.
 */
package org.obvivio.field.data

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules of the EPEP and UPBOCW workspace's local records: what counts, the class they project, the offline start, what waits for what, the roster. */
@RunWith(RobolectricTestRunner::class)
class NativeQueueTest {
    /**
     * Records default to PENDING, revision 1, updated at 1, not acknowledged, sync protocol 1, for
     * one UPBOCW owner.
     */
    private fun record(id: String, kind: RecordKind, payload: JSONObject, state: DeliveryState = DeliveryState.PENDING, updatedAt: Long = 1, acknowledgedAt: Long = 0, serverId: String = "", syncProtocol: Int = 1) =
        FieldRecord(id, "upbocw-301", Programme.UPBOCW, kind, 1, payload.toString(), state, updatedAt, "", serverId, "", syncProtocol, acknowledgedAt)

    @Test fun anOfflineStartIsAllowedOnlyOnTheClassDayAtTheServiceOffset() {
        // Offset 330 minutes is +05:30; the row's date carries a time of day, yet only the day
        // counts.
        val row = JSONObject().put("date", "2026-03-02T09:00").put("canStartOffline", true).put("serverUtcOffsetMinutes", 330)
        // Midnight of 2 March at +05:30 is 18:30 UTC the day before.
        assertTrue(NativeQueue.epepStartDateAllowed(row, Instant.parse("2026-03-01T18:30:00Z")))
        assertFalse(NativeQueue.epepStartDateAllowed(row, Instant.parse("2026-03-01T18:29:59Z")))
        // With no current time there is no start.
        assertFalse(NativeQueue.epepStartDateAllowed(row, null))
        assertFalse(NativeQueue.epepStartDateAllowed(JSONObject(row.toString()).put("canStartOffline", false), Instant.parse("2026-03-02T06:00:00Z")))
        // At 06:00 UTC an offset of 1140 minutes would already be the next day, so this is refused
        // too.
        assertFalse(NativeQueue.epepStartDateAllowed(JSONObject(row.toString()).put("serverUtcOffsetMinutes", 19 * 60), Instant.parse("2026-03-02T06:00:00Z")))
        row.remove("serverUtcOffsetMinutes")
        // Without an offset it is refused rather than guessed.
        assertFalse(NativeQueue.epepStartDateAllowed(row, Instant.parse("2026-03-02T06:00:00Z")))
    }

    @Test fun aDateChangeShowsOnTheClassUntilADownloadAfterItsAcknowledgementHoldsIt() {
        val row = JSONObject().put("classId", 5).put("batchId", 9).put("date", "2026-03-01")
        fun date(vararg records: FieldRecord) = NativeQueue.classProjection(row, records.toList(), 200).optString("date")
        val change = JSONObject().put("classId", 5).put("date", "2026-03-04")
        assertEquals("2026-03-04", date(record("a", RecordKind.SET_CLASS_DATE, change)))
        // Acknowledged at 100, before the download at 200, the server's date stands; acknowledged
        // at 300 the local date still shows.
        assertEquals("2026-03-01", date(record("a", RecordKind.SET_CLASS_DATE, change, DeliveryState.SYNCED, acknowledgedAt = 100)))
        assertEquals("2026-03-04", date(record("a", RecordKind.SET_CLASS_DATE, change, DeliveryState.SYNCED, acknowledgedAt = 300)))
        // Records needing review and records with sync protocol 0 do not change the class.
        assertEquals("2026-03-01", date(record("a", RecordKind.SET_CLASS_DATE, change, DeliveryState.NEEDS_REVIEW)))
        assertEquals("2026-03-01", date(record("a", RecordKind.SET_CLASS_DATE, change, syncProtocol = 0)))
        // The newest change wins; a reschedule of the batch moves the class by its plan entry.
        val plan = JSONObject().put("batchId", 9).put("reschedulePlan", JSONArray().put(JSONObject().put("classId", 6).put("newDate", "2026-03-09")).put(JSONObject().put("classId", 5).put("newDate", "2026-03-08")))
        // The higher updatedAt wins: the reschedule at 3 applies class 5's plan entry, whose date
        // differs from class 6's; at 1 the direct date change wins.
        assertEquals("2026-03-08", date(record("b", RecordKind.RESCHEDULE_CLASS, plan, updatedAt = 3), record("a", RecordKind.SET_CLASS_DATE, change, updatedAt = 2)))
        assertEquals("2026-03-04", date(record("b", RecordKind.RESCHEDULE_CLASS, plan, updatedAt = 1), record("a", RecordKind.SET_CLASS_DATE, change, updatedAt = 2)))
    }

    @Test fun aRecordWaitsForTheRecordsItBuildsOn() {
        val start = record("start", RecordKind.CLASS_START, JSONObject().put("classId", 5).put("batchId", 9).put("day", 2))
        val otherStart = record("other", RecordKind.CLASS_START, JSONObject().put("classId", 6).put("batchId", 9))
        val earlierEnd = record("end1", RecordKind.CLASS_END, JSONObject().put("classId", 4).put("batchId", 9).put("day", 1))
        val laterEnd = record("end3", RecordKind.CLASS_END, JSONObject().put("classId", 7).put("batchId", 9).put("day", 3))
        val personIn = record("in", RecordKind.ATTENDANCE, JSONObject().put("classId", 5).put("participantId", 11).put("attendance", "In"))
        val othersIn = record("in2", RecordKind.ATTENDANCE, JSONObject().put("classId", 5).put("participantId", 12).put("attendance", "In"))
        val completion = record("done", RecordKind.COMPLETE_CLASS, JSONObject().put("classId", 5))
        val all = listOf(start, otherStart, earlierEnd, laterEnd, personIn, othersIn, completion)
        fun deps(kind: RecordKind, payload: JSONObject, editId: String? = null) = NativeQueue.dependencies(all, kind, payload, editId).toSet()
        // Editing "start" excludes the record itself; a start waits for the batch's earlier-day
        // end only, not the day 3 end.
        assertEquals(setOf("end1"), deps(RecordKind.CLASS_START, JSONObject().put("classId", 5).put("batchId", 9).put("day", 2), "start"))
        // Marking out waits for the start and for this participant's own In, not for participant
        // 12's.
        assertEquals(setOf("start", "in"), deps(RecordKind.ATTENDANCE, JSONObject().put("classId", 5).put("participantId", 11).put("action", "out")))
        assertEquals(setOf("start"), deps(RecordKind.ATTENDANCE, JSONObject().put("classId", 5).put("participantId", 11).put("attendance", "In")))
        // A date change waits for nothing, even with the start still pending.
        assertEquals(emptySet<String>(), deps(RecordKind.SET_CLASS_DATE, JSONObject().put("classId", 5)))
        // An end waits for the class start and every attendance of the class, but not for the
        // class's completion record.
        assertEquals(setOf("start", "in", "in2"), deps(RecordKind.CLASS_END, JSONObject().put("classId", 5)))
        // Completing a batch waits for every start and end in batch 9, whatever the class.
        assertEquals(setOf("start", "other", "end1", "end3"), deps(RecordKind.COMPLETE_BATCH, JSONObject().put("batchId", 9).put("classId", 5)))
        // Delivered records wait for nothing more.
        assertEquals(emptyList<String>(), NativeQueue.dependencies(listOf(start.copy(state = DeliveryState.SYNCED)), RecordKind.CLASS_END, JSONObject().put("classId", 5), null))
    }

    @Test fun theRosterShowsLocalParticipantsAttendanceAndDeletesUntilTheServerHasThem() {
        val server = listOf(JSONObject().put("id", 11).put("name", "Raju Pal"), JSONObject().put("id", 12).put("name", "Seema Devi"))
        val attendance = listOf(JSONObject().put("participantId", 12).put("status", "Out").put("serverRevision", "4"))
        val added = record("p1", RecordKind.PARTICIPANT, JSONObject().put("name", "Anil Kumar").put("capturedAt", "now"), updatedAt = 2)
        val marked = record("a1", RecordKind.ATTENDANCE, JSONObject().put("classId", 5).put("participantLocalId", "p1").put("attendance", "In").put("capturedAt", "09:00"), updatedAt = 3)
        val deleted = record("d1", RecordKind.PARTICIPANT_DELETE, JSONObject().put("participantId", 11))
        // Participant 11 is dropped by the local delete; server rows come first, then the local
        // addition.
        val roster = NativeQueue.roster(server, attendance, listOf(added, marked, deleted), 200)
        assertEquals(listOf("Seema Devi", "Anil Kumar"), roster.map { it.getString("name") })
        assertEquals("Out", roster[0].getString("attendanceStatus"))
        // Local attendance found by participantLocalId shows as pending with its capture time as
        // localInOn, and the participant's own capturedAt is not copied onto the row.
        assertEquals(listOf("In · pending sync", "09:00", "p1"), listOf(roster[1].getString("attendanceStatus"), roster[1].getString("localInOn"), roster[1].getString("localId")))
        assertFalse(roster[1].has("capturedAt"))
        // Once synced as participant 13 and downloaded after that, the server's row stands.
        val synced = added.copy(state = DeliveryState.SYNCED, serverId = "13", acknowledgedAt = 150)
        // Acknowledged at 150, before the download at 200, the server's row for 13 replaces the
        // local one, is not doubled, and keeps the local id.
        val later = NativeQueue.roster(server + JSONObject().put("id", 13).put("name", "Anil K."), emptyList(), listOf(synced), 200)
        assertEquals(listOf("Raju Pal", "Seema Devi", "Anil K."), later.map { it.getString("name") })
        assertEquals("p1", later[2].getString("localId"))
    }
}
