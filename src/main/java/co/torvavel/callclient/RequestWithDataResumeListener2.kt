package co.torvavel.callclient

import co.torvavel.model.RequestListenerWithData
import co.torvavel.model.RequestResultWithData

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * Resumes the continuation with the result of the request, including its data.
 */
class RequestWithDataResumeListener2<T>(private val continuation: Continuation<RequestResultWithData<T>>) :
    RequestListenerWithData<T> {
    override fun onRequestResult(result: RequestResultWithData<T>) {
        continuation.resume(result)
    }
}
