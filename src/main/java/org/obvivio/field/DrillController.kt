package org.obvivio.field

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

/**
 * Runs a standby loop that polls the service heartbeat every interval milliseconds and keeps one
 * call matching the selection it returns; report gets a status text and whether a drill is live.
 */
class DrillController(
    private val scope: CoroutineScope,
    val service: DrillService,
    val createCall: () -> DrillCall,
    val report: (String, Boolean) -> Unit,
    val interval: Long = 4000
) {
    private var job: Job? = null
    /**
     * Bumped by start and stop; a loop runs only while its captured runId matches, so a stale loop
     * exits even before its cancellation lands.
     */
    private var generation = 0
    var call: DrillCall? = null

    val active get() = job?.isActive == true

    fun start() {
        if (active) return
        generation++
        val runId = generation
        job = scope.launch {
            // Waits for the previous stop's leave request, shared across all instances through the
            // companion, before polling again.
            cleanup?.join()
            var current: DrillSelection? = null
            while (isActive && runId == generation) {
                try {
                    val selected = withTimeout(12_000) { service.heartbeat() }
                    // Rebuilds when the selection changed or the call is missing or not usable; an
                    // unchanged, usable call is kept silently.
                    if (selected != current || call == null || call?.usable != true) {
                        call?.close()
                        call = null
                        current = null
                        if (selected == null) report("On standby · waiting for Admin", false)
                        else {
                            report("Selected by Admin · connecting", false)
                            val ticket = withTimeout(15_000) { service.ticket(selected) }
                            // The heartbeat is re-read after the ticket and after joining, so a
                            // selection switch during either step fails a check and the catch
                            // tears the call down.
                            check(ticket.version == selected.version && ticket.group == selected.group) { "Admin selection changed" }
                            check(withTimeout(12_000) { service.heartbeat() } == selected) { "Admin selection changed" }
                            ensureActive()
                            // Stop may have run while this was suspended; returning avoids
                            // creating a call for a superseded run.
                            if (runId != generation) return@launch
                            val next = createCall()
                            call = next
                            withTimeout(20_000) { next.join(ticket) }
                            check(withTimeout(12_000) { service.heartbeat() } == selected) { "Admin selection changed" }
                            ensureActive()
                            if (runId != generation) return@launch
                            // Passes the negation of group, so a group drill passes false.
                            withTimeout(5_000) { next.enable(!selected.group) }
                            current = selected
                            report(if (selected.group) "Live group drill" else "Live drill with Admin", true)
                        }
                    }
                } catch (e: CancellationException) {
                    // withTimeout throws a cancellation subclass; it is treated as a timeout and
                    // retried only while this run is current, otherwise it is rethrown.
                    if (!isActive || runId != generation) throw e
                    call?.close()
                    call = null
                    current = null
                    report("Connection timed out · camera off · retrying standby", false)
                } catch (e: Exception) {
                    call?.close()
                    call = null
                    current = null
                    report("${e.message ?: "Connection interrupted"} · camera off · retrying standby", false)
                }
                delay(interval)
            }
        }
    }

    fun stop(message: String = "Standby ended") {
        generation++
        job?.cancel()
        job = null
        call?.close()
        call = null
        report(message, false)
        // A separate scope keeps the leave request from being cancelled with the loop job or the
        // caller's scope.
        val cleanupScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        cleanup = cleanupScope.launch {
            try {
                // Any failure or timeout only ends this job, which lets a later start proceed.
                withTimeout(15_000) { service.leave() }
            } catch (e: Exception) {
                // Failures while leaving are ignored
            } finally {
                cancel()
            }
        }
    }

    companion object { private var cleanup: Job? = null }
}
