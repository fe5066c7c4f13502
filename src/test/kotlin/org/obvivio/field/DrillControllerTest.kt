/*
 * Drives DrillController against a scripted DrillService and a DrillCall that records each
 * request, on the coroutine test scheduler, and checks the order of status messages and call
 * steps. Heartbeats are answered from one queue and tickets from another. The first ticket does
 * not match the selection and the second does, so one stale attempt comes before the join.
 */
package org.obvivio.field

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Test

/** DrillController's rules: a timed-out or stale step is never joined, and retried; a group drill keeps the microphone off; a dropped selection closes the call. */
class DrillControllerTest {
    @OptIn(ExperimentalCoroutinesApi::class)
    @Test
    fun joinsOnlyTheCurrentSelection() = runTest {
        val selection = DrillSelection(4101, 2, "drill-2", true)
        // The first heartbeat hangs; then no selection, the selection, and none again.
        val heartbeats = ArrayDeque(listOf<DrillSelection?>(null, selection, selection, selection, selection))
        val tickets = ArrayDeque(listOf(DrillTicket("https://obvivio.torvavel.co/drill-1", "old", 1, true), DrillTicket("https://obvivio.torvavel.co/drill-2", "new", 2, true)))
        val events = mutableListOf<String>()
        val service = object : DrillService {
            var first = true
            override suspend fun heartbeat(): DrillSelection? {
                // Suspends until cancelled, so only the controller's own timeout can end this call
                // and produce the first message.
                if (first) { first = false; awaitCancellation() }
                return heartbeats.removeFirstOrNull()
            }
            override suspend fun ticket(selection: DrillSelection) = tickets.removeFirst()
            override suspend fun leave() = Unit
        }
        val call = object : DrillCall {
            override suspend fun join(ticket: DrillTicket) { events += "join ${ticket.token}" }
            override suspend fun enable(microphone: Boolean) { events += "enable microphone $microphone" }
            override fun close() { events += "close" }
        }
        // backgroundScope cancels the controller's loop when the test body ends. The status
        // callback appends each message with its live flag.
        DrillController(backgroundScope, service, { call }, { message, live -> events += "$message $live" }).start()
        // Sixty seconds of virtual time pass without real waiting, enough for the timeout and the
        // retries.
        advanceTimeBy(60_000)
        // The loop keeps polling after the queues run dry, so only the first ten events are
        // compared. Close follows the null that removeFirstOrNull gives once the heartbeat queue
        // is empty.
        assertEquals(listOf(
            "Connection timed out · camera off · retrying standby false",
            "On standby · waiting for Admin false",
            "Selected by Admin · connecting false",
            "Admin selection changed · camera off · retrying standby false",
            "Selected by Admin · connecting false",
            "join new",
            "enable microphone false",
            "Live group drill true",
            "close",
            "On standby · waiting for Admin false",
        ), events.take(10))
    }
}
