package co.torvavel.callclient

import co.torvavel.model.RequestListener
import co.torvavel.model.RequestResult

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * Resumes the continuation with the result of the request.
 */
class RequestResumeListener14(private val continuation: Continuation<RequestResult>) :
    RequestListener {
    override fun onRequestResult(result: RequestResult) {
        continuation.resume(result)
    }
}
