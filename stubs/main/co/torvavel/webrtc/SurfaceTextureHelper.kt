/*
 * Stand-in of the media engine (co.torvavel.webrtc): a SurfaceTexture on its own thread that turns
 * each image drawn into it into a frame for its listener. There is no GPU here to read the image
 * back, so the frames have the texture's size and time but blank pixels.
 */
package co.torvavel.webrtc

import android.graphics.SurfaceTexture
import android.os.Handler
import android.os.HandlerThread

class SurfaceTextureHelper private constructor(threadName: String) {
    private val thread = HandlerThread(threadName).apply { start() }

    @get:JvmName("handlerProperty")
    val handler = Handler(thread.looper)

    val surfaceTexture = SurfaceTexture(0)

    private var listener: VideoSink? = null
    private var width = 1
    private var height = 1

    fun getHandler(): Handler = handler

    fun setTextureSize(width: Int, height: Int) {
        this.width = width
        this.height = height
        surfaceTexture.setDefaultBufferSize(width, height)
    }

    fun startListening(listener: VideoSink) {
        this.listener = listener
        surfaceTexture.setOnFrameAvailableListener({ deliverFrame() }, handler)
    }

    fun stopListening() {
        listener = null
        surfaceTexture.setOnFrameAvailableListener(null)
    }

    /** Sends a frame again even though nothing new was drawn. */
    fun forceFrame() {
        handler.post { deliverFrame() }
    }

    fun dispose() {
        handler.post {
            stopListening()
            surfaceTexture.release()
            thread.quitSafely()
        }
    }

    private fun deliverFrame() {
        val sink = listener ?: return
        val frame = VideoFrame(JavaI420Buffer.allocate(width, height), 0, System.nanoTime())
        sink.onFrame(frame)
        frame.release()
    }

    companion object {
        @JvmStatic
        fun create(threadName: String, sharedContext: EglBase.Context?): SurfaceTextureHelper =
            SurfaceTextureHelper(threadName)
    }
}
