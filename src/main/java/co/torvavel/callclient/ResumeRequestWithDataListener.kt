@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package co.torvavel.callclient

import co.torvavel.model.RequestListenerWithData
import co.torvavel.model.RequestResultWithData
import kotlin.coroutines.SafeContinuation
import kotlin.coroutines.resume

/**
 * A `RequestListenerWithData` which resumes execution of a coroutine with the request's result.
 */
class ResumeRequestWithDataListener(
    val continuation: SafeContinuation<Any?>
) : RequestListenerWithData {
    /**
     * The outcome, data included, is delivered as a normal value, never thrown; a second call
     * throws IllegalStateException.
     */
    override fun onRequestResult(outcome: RequestResultWithData) {
        continuation.resume(outcome)
    }
}
