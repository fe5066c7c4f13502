/*
 * Reports a failed camera switch, keeping the current viewer count and live flag.
 */
package org.obvivio.field

internal fun NativeLiveEngine.reportCameraSwitchError() {
    changed("Camera switch unavailable", peers.size, active)
}
