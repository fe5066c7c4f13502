/*
 * Adapts a RequestListener callback to a suspended coroutine; the suppression permits the
 * stdlib-internal SafeContinuation.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package co.torvavel.callclient

import co.torvavel.model.RequestListener
import co.torvavel.model.RequestResult
import kotlin.Result
import kotlin.coroutines.SafeContinuation

class RequestResumeListener15(val continuation: SafeContinuation<RequestResult>) : RequestListener {
    override fun onRequestResult(result: RequestResult) {
        // Only one resume is allowed; a second result would throw IllegalStateException.
        continuation.resumeWith(Result.success(result))
    }
}
