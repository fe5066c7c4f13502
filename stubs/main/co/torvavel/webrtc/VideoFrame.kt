/*
 * Stand-in of the media engine (co.torvavel.webrtc): video frames and their I420 buffers, counted
 * by references as the engine does.
 */
package co.torvavel.webrtc

import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicInteger

/**
 * Unlike the engine, which throws IllegalArgumentException for a rotation that is not a multiple
 * of 90, any rotation is taken here.
 */
class VideoFrame(val buffer: Buffer, val rotation: Int, val timestampNs: Long) {
    interface Buffer {
        val width: Int
        val height: Int

        fun toI420(): I420Buffer

        fun retain()

        fun release()
    }

    interface I420Buffer : Buffer {
        val dataY: ByteBuffer
        val dataU: ByteBuffer
        val dataV: ByteBuffer
        val strideY: Int
        val strideU: Int
        val strideV: Int
    }

    val rotatedWidth: Int get() = if (rotation % 180 == 0) buffer.width else buffer.height

    val rotatedHeight: Int get() = if (rotation % 180 == 0) buffer.height else buffer.width

    fun retain() = buffer.retain()

    fun release() = buffer.release()
}

class JavaI420Buffer private constructor(
    override val width: Int,
    override val height: Int,
    override val dataY: ByteBuffer,
    override val strideY: Int,
    override val dataU: ByteBuffer,
    override val strideU: Int,
    override val dataV: ByteBuffer,
    override val strideV: Int,
    private val releaseCallback: Runnable?,
) : VideoFrame.I420Buffer {
    private val references = AtomicInteger(1)

    override fun toI420(): VideoFrame.I420Buffer = also { retain() }

    override fun retain() {
        references.incrementAndGet()
    }

    override fun release() {
        if (references.decrementAndGet() == 0) releaseCallback?.run()
    }

    companion object {
        /**
         * Unlike the engine, wrap does not check that the planes are direct buffers, so it never
         * throws for heap buffers.
         */
        @JvmStatic
        fun wrap(
            width: Int, height: Int,
            dataY: ByteBuffer, strideY: Int,
            dataU: ByteBuffer, strideU: Int,
            dataV: ByteBuffer, strideV: Int,
            releaseCallback: Runnable?,
        ) = JavaI420Buffer(width, height, dataY, strideY, dataU, strideU, dataV, strideV, releaseCallback)

        @JvmStatic
        fun allocate(width: Int, height: Int): JavaI420Buffer {
            val chromaWidth = (width + 1) / 2
            val chromaHeight = (height + 1) / 2
            return wrap(
                width, height,
                ByteBuffer.allocateDirect(width * height), width,
                ByteBuffer.allocateDirect(chromaWidth * chromaHeight), chromaWidth,
                ByteBuffer.allocateDirect(chromaWidth * chromaHeight), chromaWidth,
                null,
            )
        }
    }
}
