@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package co.torvavel.callclient

import co.torvavel.model.RequestListener
import co.torvavel.model.RequestResult
import kotlin.coroutines.SafeContinuation
import kotlin.coroutines.resume

/**
 * A `RequestListener` which resumes execution of a coroutine with the request's result.
 */
class ResumeRequestStatusListener (
    val continuation: SafeContinuation<Any?>
) : RequestListener {
    /**
     * The outcome is delivered as a normal value, never thrown; a second call throws
     * IllegalStateException.
     */
    override fun onRequestResult(outcome: RequestResult) {
        continuation.resume(outcome)
    }
}
