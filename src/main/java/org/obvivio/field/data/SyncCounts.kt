/*
 * Tallies field records by delivery state for sync progress.
 */
package org.obvivio.field.data

data class SyncCounts(
    val saved: Int = 0,
    val synced: Int = 0,
    val pending: Int = 0,
    val reviewOnly: Int = 0,
    val needsAttention: Int = 0,
) {
    /**
     * An empty list is never complete, and review-only records also block completion.
     */
    val complete: Boolean get() = saved > 0 && synced == saved && pending == 0 && reviewOnly == 0

    companion object {
        /**
         * Every state other than SYNCED and LOCAL_ONLY counts as pending, so needsAttention
         * records are also in pending; e.g. SYNCED, SYNCED, NEEDS_REVIEW gives saved 3, synced 2,
         * pending 1, needsAttention 1.
         */
        fun from(records: List<FieldRecord>) = SyncCounts(
            saved = records.size,
            synced = records.count { it.state == DeliveryState.SYNCED },
            pending = records.count { !listOf(
                DeliveryState.SYNCED, DeliveryState.LOCAL_ONLY,
            ).contains(it.state) },
            reviewOnly = records.count { it.state == DeliveryState.LOCAL_ONLY },
            needsAttention = records.count { listOf(
                DeliveryState.NEEDS_REVIEW, DeliveryState.AUTH_REQUIRED, DeliveryState.WAITING_SERVICE,
            ).contains(it.state) },
        )
    }
}
