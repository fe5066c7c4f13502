package org.obvivio.field

import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

// Resumes with the created description, or with null once a description has been set.
suspend fun description(invoke: (SdpObserver) -> Unit): SessionDescription? = withTimeout(15_000) {
    // Times out after 15 s if no observer callback arrives, cancelling the wait with a timeout
    // exception.
    suspendCancellableCoroutine { continuation ->
        invoke(object : SdpObserver {
            override fun onCreateSuccess(sdp: SessionDescription) {
                // The isActive check ignores callbacks after the first result or a timeout, so the
                // continuation is never resumed twice.
                if (continuation.isActive) continuation.resume(sdp)
            }
            override fun onSetSuccess() {
                if (continuation.isActive) continuation.resume(null)
            }
            override fun onCreateFailure(error: String) {
                if (continuation.isActive) {
                    continuation.resumeWithException(IllegalStateException("Unable to negotiate video: $error"))
                }
            }
            override fun onSetFailure(error: String) {
                if (continuation.isActive) {
                    continuation.resumeWithException(
                        IllegalStateException("Unable to connect viewer: $error")
                    )
                }
            }
        })
    }
}
