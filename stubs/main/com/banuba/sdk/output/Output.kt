/*
 * Stand-in of the Banuba SDK (com.banuba.sdk): the output of the player's frames as pixel buffers.
 */
package com.banuba.sdk.output

import com.banuba.sdk.frame.FramePixelBuffer
import com.banuba.sdk.frame.FramePixelBufferFormat

interface IOutput

class FrameOutput(private val callback: (IOutput, FramePixelBuffer) -> Unit) : IOutput {
    private var closed = false

    fun setFormat(format: FramePixelBufferFormat) {}

    internal fun deliver(buffer: FramePixelBuffer) {
        if (!closed) callback(this, buffer)
    }

    fun close() {
        closed = true
    }
}
