package co.torvavel.callclient

import co.torvavel.model.RequestListenerWithData
import co.torvavel.model.RequestResultWithData

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * Resumes the continuation with the result of the request, including its data.
 */
class RequestWithDataResumeListener(private val continuation: Continuation<RequestResultWithData>) :
    RequestListenerWithData {
    override fun onRequestResult(it: RequestResultWithData) {
        continuation.resume(it)
    }
}
