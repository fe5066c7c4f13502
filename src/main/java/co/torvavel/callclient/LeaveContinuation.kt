/*
 * Continuation for wrapper.leave: a resume saves the delivered value, sets label's sign bit and
 * calls leave again with only this object. The suppression allows use of the internal
 * ContinuationImpl and Result.value.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package co.torvavel.callclient

import co.torvavel.CallClientCoroutineWrapper
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.Result

class LeaveContinuation(
    val wrapper: CallClientCoroutineWrapper,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var callClientRef: CallClientCoroutineWrapper? = null
    var stringRef: String? = null
    var result: Any? = null
    var label = 0

    public override fun invokeSuspend(value: Result<Any?>): Any? {
        // Stores the raw, unboxed result
        result = value.value
        label = label or Int.MIN_VALUE
        // resumeWith treats a COROUTINE_SUSPENDED return as still pending and passes any other
        // return on to completion.
        return wrapper.leave(
            this
        )
    }
}
