/*
 * Mirrors the renderer preview only when the front camera is active.
 */
package org.obvivio.field

internal fun NativeLiveEngine.mirrorAfterCameraSwitch(front: Boolean) {
    renderer?.setMirror(front)
}
