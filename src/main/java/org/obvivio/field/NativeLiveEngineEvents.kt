/*
 * Maps engine events to outcomes for the user: a connection change only updates the status, while
 * signaling overload and camera failures each stop the engine with a message.
 */
package org.obvivio.field

internal fun NativeLiveEngine.notifyConnectionChange() {
    // Skips the update when the engine is inactive or already disposed.
    if (active && !disposed) {
        changed("Live · a viewer must reconnect", peers.size, true)
    }
}

internal suspend fun NativeLiveEngine.stopOnIceOverload() {
    stop("Network signaling is overloaded. Please restart the broadcast.")
}

internal suspend fun NativeLiveEngine.stopOnCameraDisconnected() {
    stop("Camera disconnected. Start again when available.")
}

internal suspend fun NativeLiveEngine.stopOnCameraError(error: String) {
    stop("Camera error: $error")
}

internal suspend fun NativeLiveEngine.stopOnCameraFreezed() {
    stop("Camera interrupted. Start again.")
}
