/*
 * Stand-in of the Banuba SDK (com.banuba.sdk): the player. While it plays, it copies each frame
 * pushed to its input into an I420 pixel buffer for its outputs; effects are not rendered.
 */
package com.banuba.sdk.player

import com.banuba.sdk.effect_player.Effect
import com.banuba.sdk.frame.FramePixelBuffer
import com.banuba.sdk.input.StreamInput
import com.banuba.sdk.output.FrameOutput
import com.banuba.sdk.types.FrameData
import java.nio.ByteBuffer

class Player {
    private var input: StreamInput? = null
    private val outputs = mutableListOf<FrameOutput>()

    @Volatile
    private var playing = false

    fun use(input: StreamInput) {
        this.input = input
        input.receiver = { frame, _ -> render(frame) }
    }

    fun use(output: FrameOutput) {
        outputs.add(output)
    }

    fun loadAsync(url: String) = Effect(url)

    fun play() {
        playing = true
    }

    fun pause() {
        playing = false
    }

    fun close() {
        pause()
        input?.receiver = null
        outputs.clear()
    }

    private fun render(frame: FrameData) {
        val image = frame.fullImage ?: return
        if (!playing) return
        fun copy(plane: ByteBuffer) = ByteBuffer.allocateDirect(plane.remaining()).put(plane.duplicate()).also { it.flip() }
        val buffer = FramePixelBuffer(
            image.size.width, image.size.height,
            listOf(copy(image.y), copy(image.u), copy(image.v)),
            listOf(image.strideY, image.strideU, image.strideV),
        )
        outputs.forEach { it.deliver(buffer) }
    }
}
