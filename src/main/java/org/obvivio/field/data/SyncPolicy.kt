package org.obvivio.field.data

object SyncPolicy {
    /** The acknowledged ID and revision must both match the local ones. */
    fun acceptsAck(localId: String, localRevision: Int, acknowledgedId: String, acknowledgedRevision: Int) =
        localId == acknowledgedId && localRevision == acknowledgedRevision

    /** 429 and server failures are retryable. */
    fun retryable(httpStatus: Int) = httpStatus == 429 || httpStatus in 500..599

    fun requestId(recordId: String, revision: Int): String {
        // Throws IllegalArgumentException for a blank ID or a revision below 1; ("r1", 3) gives
        // "r1:3".
        require(recordId.isNotBlank() && revision > 0)
        return "$recordId:$revision"
    }

    /** A UPBOCW app syncs only UPBOCW; any other app syncs every other Programme. */
    fun allowed(programme: Programme, upbocwApp: Boolean) =
        if (upbocwApp) programme == Programme.UPBOCW else programme != Programme.UPBOCW

    /**
     * Backs off from 30s, doubling up to six hours; a larger Retry-After (capped at one day) wins.
     */
    fun retryDelay(attempt: Int, retryAfterMillis: Long = 0L): Long {
        // Attempt is clamped to 1..10: attempt 1 waits 30s, attempt 4 waits 4 min, attempt 10 or
        // later waits 256 min.
        val exponential = (30_000L shl (attempt.coerceIn(1, 10) - 1)).coerceAtMost(6 * 60 * 60_000L)
        // A negative Retry-After counts as zero.
        return maxOf(retryAfterMillis.coerceIn(0L, 24 * 60 * 60_000L), exponential)
    }
}
