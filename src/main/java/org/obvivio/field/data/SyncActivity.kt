/*
 * Progress snapshot of one sync run, with its record counts.
 */
package org.obvivio.field.data

data class SyncActivity(
    val active: Boolean = false,
    val completed: Int = 0,
    val total: Int = 0,
    val counts: SyncCounts = SyncCounts(),
) {
    /**
     * Zero when total is 0; otherwise clamped, so 5 of 4 gives 1.
     */
    val fraction: Float get() = if (total > 0) (completed.toFloat() / total).coerceIn(0f, 1f) else 0f
}
