/*
 * Confirms across camera frames that each of the required faces blinks once, keeping eye-state
 * progress per face. update is meant to be called once per frame. Any frame with the wrong face
 * count clears all progress.
 */
package org.obvivio.field.legacy

import com.google.mlkit.vision.face.Face

private data class BlinkResult(val complete: Boolean, val message: String)

private class BlinkTracker(private val required: Int) {
    private data class State(var openSeen: Boolean = false, var closedSeen: Boolean = false, var complete: Boolean = false)
    private val states = mutableMapOf<Int, State>()
    fun reset() = states.clear()

    fun update(faces: List<Face>): BlinkResult {
        if (faces.size != required) {
            states.clear()
            return BlinkResult(
                false,
                if (required == 2) "Keep exactly two persons (Shramik Mitra and EO) fully visible."
                else "Keep exactly one person (Shramik Mitra) fully visible."
            )
        }
        val ordered = faces.sortedBy { it.boundingBox.centerX() }
        val activeKeys = mutableSetOf<Int>()
        ordered.forEachIndexed { index, face ->
            val key = face.trackingId ?: -(index + 1)
            activeKeys.add(key)
            val state = states.getOrPut(key) { State() }
            val left = face.leftEyeOpenProbability ?: -1f
            val right = face.rightEyeOpenProbability ?: -1f
            // A blink is open, then closed, then open again. A missing probability becomes -1 and
            // counts as neither open nor closed.
            val open = left >= 0.65f && right >= 0.65f
            val closed = left in 0f..0.25f && right in 0f..0.25f
            if (open && !state.closedSeen) state.openSeen = true
            if (state.openSeen && closed) state.closedSeen = true
            if (state.closedSeen && open) state.complete = true
        }
        /**
         * Progress for faces that have left the frame is dropped.
         */
        states.keys.retainAll(activeKeys)
        val verified = states.values.count { it.complete }
        return BlinkResult(
            verified == required,
            if (required == 2) "Both persons detected. Each person should blink once. $verified of 2 verified."
            else "Face detected. Look at the camera and blink once."
        )
    }
}
