/*
 * Continuation for wrapper.ejectRemoteParticipants: each resume stores the delivered value, sets
 * label's sign bit and calls the method again with one null argument plus this object. The
 * suppression makes the internal ContinuationImpl and Result.value reachable.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package co.torvavel.callclient

import co.torvavel.CallClientCoroutineWrapper
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.Result

class EjectRemoteParticipantsContinuation(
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
        // Low bits survive the OR, so a label of 2 becomes 0x80000002 and stays negative.
        label = label or Int.MIN_VALUE
        // Re-enters the suspended call; its state is held by this continuation
        return wrapper.ejectRemoteParticipants(
            null,
            this
        )
    }
}
