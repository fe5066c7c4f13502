package org.obvivio.field

import java.time.LocalDate
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.obvivio.field.data.Programme
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A12: the EPEP and UPBOCW training workspace against the stand-in's classes (stubs/server/workspace.json). */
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
        assertShown(activity, "Start class · Synced")
        assertEquals("CLASS_START", services.sync.records.values.single().getString("kind"))
        assertShown(activity, "ITI Campus, Aliganj · $today · Scheduled")
        assertShown(activity, "Allowed now: Participant, Attendance, End class")
        setOnline(true)
        open(activity, "Day 1 · Work readiness")
        assertShown(activity, "ITI Campus, Aliganj · $today · Running")
    }

    @Test
    fun upbocwCopyOfAStartedClassIsRefreshedAfterSync() = runApp { services, controller ->
        val activity = controller.get()
        val stop = gpsAtVenue()
        signInWithPin(services, activity, Programme.UPBOCW)
        open(activity, "Day 1 · Site safety")
        setOnline(false)
        tap(activity, "Start class")
        // Offline, the class shows the copy that sync refreshed once the service had the start.
        assertShown(activity, "Labour Chowk, Alambagh · $today · Running", 30)
        stop()
    }

    /** From the workspace: opens the class shown as [title] (from the list, or from another class). */
    private fun open(activity: MainActivity, title: String) {
        if ("All classes" in screenTexts(activity)) tap(activity, "All classes")
        tap(activity, title)
        assertShown(activity, "Class copy from")
    }
}
