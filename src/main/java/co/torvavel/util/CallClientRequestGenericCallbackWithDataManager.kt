/*
 * Hands out request ids and keeps one callback per id until the result for that id arrives. Each
 * makeRequest takes the next id from a shared counter and stores a wrapper if a listener was
 * given. It then passes the id to the action, which sends the request. onCallbackReceived removes
 * the wrapper and runs it once. One kind of wrapper passes on only the error; the other decodes
 * the JSON payload with the caller's serializer, using a lenient Json that ignores unknown keys.
 */
package co.torvavel.util

import co.torvavel.model.RequestId
import co.torvavel.model.RequestListener
import co.torvavel.model.RequestListenerWithData
import co.torvavel.model.RequestResult
import co.torvavel.model.RequestResultWithData
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder
import kotlinx.serialization.json.JsonElement
import java.util.HashMap
import java.util.concurrent.atomic.AtomicLong

internal class CallClientRequestGenericCallbackWithDataManager {
    private val json = Json { configureJson(this) }
    /**
     * incrementAndGet runs before the first use, so the first id is 1 and every later call gets a
     * larger value.
     */
    private val nextRequestId = AtomicLong(0)
    /**
     * Each entry is removed on its first result, so a second result for the same id finds nothing
     * and is dropped.
     */
    private val pendingCallbacks = HashMap<RequestId, (RequestResultWithData<JsonElement?>) -> Unit>()

    fun makeRequest(callback: RequestListener?, action: (RequestId) -> Unit) {
        val requestId = RequestId(nextRequestId.incrementAndGet())

        if (callback != null) {
            // The wrapper is stored before action runs, so a result delivered from inside action
            // still finds it. With a null listener nothing is stored, and a result for this id is
            // ignored.
            pendingCallbacks[requestId] = { notifyListener(callback, it) }
        }

        action(requestId)
    }

    fun onCallbackReceived(requestId: RequestId, requestResult: RequestResultWithData<JsonElement?>) {
        val callback = pendingCallbacks.remove(requestId)

        if (callback != null) {
            callback.invoke(requestResult)
        }
    }

    fun <T> makeRequest(callback: RequestListenerWithData<T>?, serializer: KSerializer<T>, action: (RequestId) -> Unit) {
        val requestId = RequestId(nextRequestId.incrementAndGet())

        if (callback != null) {
            // Decoding is deferred until the result arrives, and it uses this manager's Json
            // settings.
            pendingCallbacks[requestId] = {
                decodeAndNotify<T>(listener = callback, manager = this, serializer = serializer, result = it)
            }
        }

        action(requestId)
    }

    companion object {
        private fun configureJson(builder: JsonBuilder) {
            builder.ignoreUnknownKeys = true
            builder.isLenient = true
        }

        fun <T> decodeAndNotify(
            listener: RequestListenerWithData<T>,
            manager: CallClientRequestGenericCallbackWithDataManager,
            serializer: KSerializer<T>,
            result: RequestResultWithData<JsonElement?>
        ) {
            listener.onRequestResult(
                RequestResultWithData(
                    error = result.error,
                    success = result.success?.let { manager.json.decodeFromJsonElement(serializer, it) }
                )
            )
        }

        fun notifyListener(listener: RequestListener, result: RequestResultWithData<*>) {
            // Only the error is forwarded, and any success payload is discarded.
            listener.onRequestResult(RequestResult(result.error))
        }
    }
}
