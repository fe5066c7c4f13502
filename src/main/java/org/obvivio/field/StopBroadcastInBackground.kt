/*
 * Stops the engine with a message saying the app was in the background.
 */
package org.obvivio.field

suspend fun NativeLiveEngine.stopBroadcastInBackground() {
    stop("Broadcast stopped while app was in the background")
}
