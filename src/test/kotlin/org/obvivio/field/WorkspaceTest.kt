package org.obvivio.field

import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.Snapshot
import androidx.work.WorkManager
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.obvivio.field.data.DeliveryState
import org.obvivio.field.data.FieldRecord
import org.obvivio.field.data.Programme
import org.obvivio.field.data.RecordKind
import org.obvivio.field.data.SyncStatus
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The EPEP and UPBOCW training workspace against the stand-in's classes (stubs/server/workspace.json). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class WorkspaceTest {
    /** Today at the service's UTC offset (+05:30). */
    private val today = LocalDate.now(ZoneOffset.ofHoursMinutes(5, 30)).toString()

    @Test
    fun epepReportsClassesAndAnOfflineStartOnTheClassDayOnly() = runApp { services, controller ->
        val activity = controller.get()
        signInWithPin(services, activity, Programme.EPEP)
        tap(activity, "Reports")
        assertShown(activity, "Scheduled: 2")
        tap(activity, "Classes")
        // Both classes are opened once online, so their copies are kept; then the network goes.
        open(activity, "Day 2 · Interview practice")
        assertShown(activity, "Allowed now: Class date, Reschedule classes")
        open(activity, "Day 1 · Work readiness")
        setOnline(false)
        open(activity, "Day 2 · Interview practice")
        assertShown(activity, "Offline: showing the copy")
        assertFalse("Start class" in assertShown(activity, "Allowed now: Class date"))
        open(activity, "Day 1 · Work readiness")
        tap(activity, "Start class")
        // Sync delivers it; offline, the copy still says Scheduled, and the device's start allows the end.
        assertShown(activity, "Start class · Synced", 30)
        assertEquals("CLASS_START", services.sync.records.values.single().getString("kind"))
        assertShown(activity, "ITI Campus, Aliganj · $today · Scheduled")
        assertShown(activity, "Allowed now: Participant, Attendance, End class")
        setOnline(true)
        open(activity, "Day 1 · Work readiness")
        assertShown(activity, "ITI Campus, Aliganj · $today · Running")
    }

    @Test
    fun upbocwCopyOfAStartedClassIsRefreshedAfterSyncWithItsMedia() = runApp { services, controller ->
        val activity = controller.get()
        val stop = gpsAtVenue()
        signInWithPin(services, activity, Programme.UPBOCW)
        open(activity, "Day 1 · Site safety")
        setOnline(false)
        tap(activity, "Start class")
        // Offline, the class shows the copy that sync refreshed once the service had the start.
        assertShown(activity, "Labour Chowk, Alambagh · $today · Running", 30)
        stop()
        // Class media while it runs: a video, synced, then part of the refreshed copy.
        tap(activity, "Video")
        tap(activity, " Choose video")
        picks(activity, file(activity, "site.mp4"))
        tap(activity, " Save media")
        assertShown(activity, "Class evidence · Synced", 30)
        assertShown(activity, "Videos 1 / 1")
        assertEquals("Video", services.sync.records.values.single { it.getString("kind") == "EVIDENCE" }.getJSONObject("payload").getString("evidenceType"))
        // The sync run ends, with its refresh of the copies, before the stand-in closes, and leaves no retry behind.
        val end = System.nanoTime() + 30_000_000_000L
        while (SyncStatus.activity.value.values.any { it.active } && System.nanoTime() < end) waitForText(activity, "\u0000", 0)
        WorkManager.getInstance(activity).cancelAllWork()
    }

    @Test
    fun eachRecordKindIsAllowedAtItsStepOfTheClass() = Snapshot.takeMutableSnapshot().run {
        // States written in a snapshot of their own, never applied: no screen of a later test hears of them.
        try { enter(::allowedKinds) } finally { dispose() }
    }

    private fun allowedKinds() {
        val catalog = JSONObject().put("recordKinds", JSONArray(listOf("CLASS_START", "CLASS_END", "ATTENDANCE", "SET_CLASS_DATE", "COMPLETE_CLASS", "COMPLETE_BATCH")))
            .put("classes", JSONArray().put(JSONObject().put("classId", 1).put("batchId", 9).put("status", "Completed")).put(JSONObject().put("classId", 2).put("batchId", 9)))
        val row = JSONObject().put("classId", 2).put("batchId", 9).put("status", "Scheduled").put("date", "2026-03-02").put("canStartOffline", true).put("serverUtcOffsetMinutes", 330)
        val detail = mutableStateOf<JSONObject?>(null)
        fun record(kind: RecordKind) = FieldRecord(kind.name, "owner", Programme.UPBOCW, kind, 1, JSONObject().put("classId", 2).toString(), DeliveryState.PENDING, 1, "", syncProtocol = 1)
        fun allowed(vararg records: RecordKind, programme: Programme = Programme.UPBOCW, now: String = "2026-03-02T06:00:00Z") = RecordKind.entries.filter {
            nativeTrainingWorkspaceAllowed(records.map(::record), 2, null, programme, Instant.parse(now), mutableStateOf(row), mutableLongStateOf(0), detail, mutableStateOf(catalog), 9, it)
        }
        assertEquals(listOf(RecordKind.CLASS_START, RecordKind.SET_CLASS_DATE), allowed())
        assertEquals(listOf(RecordKind.SET_CLASS_DATE), allowed(now = "2026-03-02T19:00:00Z"))
        assertEquals(listOf(RecordKind.ATTENDANCE, RecordKind.CLASS_END), allowed(RecordKind.CLASS_START))
        // The service's copy of the class says it has ended: its completion, and then the batch's.
        detail.value = JSONObject().put("class", JSONObject(row.toString()).put("status", "Ended"))
        assertEquals(listOf(RecordKind.COMPLETE_CLASS), allowed())
        assertEquals(listOf(RecordKind.COMPLETE_BATCH), allowed(RecordKind.COMPLETE_CLASS))
        assertEquals(emptyList<RecordKind>(), allowed(RecordKind.COMPLETE_CLASS, programme = Programme.EPEP))
    }

    /** From the workspace: opens the class shown as [title] (from the list, or from another class). */
    private fun open(activity: MainActivity, title: String) {
        if ("All classes" in screenTexts(activity)) tap(activity, "All classes")
        tap(activity, title)
        assertShown(activity, "Class copy from")
    }
}
