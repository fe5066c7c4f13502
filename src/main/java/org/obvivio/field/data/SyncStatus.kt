/*
 * Keeps the latest sync progress per programme and owner in a read-only StateFlow; publish
 * replaces one key's entry, and nothing here removes entries.
 */
package org.obvivio.field.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** Publishes sync progress keyed by programme and owner. */
object SyncStatus {
    private val state = MutableStateFlow<Map<String, SyncActivity>>(emptyMap())
    val activity: StateFlow<Map<String, SyncActivity>> = state.asStateFlow()

    fun key(owner: String, programme: Programme) = "${programme.name}/$owner"

    fun publish(owner: String, programme: Programme, active: Boolean, start: SyncCounts, current: SyncCounts) {
        val completed = (current.synced - start.synced).coerceAtLeast(0)
        // Total grows if work appears mid-run: start pending 5 and synced 2, now synced 4 and
        // pending 3, gives completed 2 and total 5; with pending 6 instead, total is 8.
        val activity = SyncActivity(
            active = active,
            completed = completed,
            total = maxOf(start.pending, current.pending + completed),
            counts = current,
        )
        // update applies the change atomically, so concurrent publishes keep each other's keys.
        state.update { it + (key(owner, programme) to activity) }
    }
}
