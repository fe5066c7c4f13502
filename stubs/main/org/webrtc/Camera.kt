/*
 * Stand-in of WebRTC (org.webrtc), whose native library is built for Android devices and does not
 * load here, and of the device's cameras behind it: two cameras, "0" at the back and "1" at the
 * front, each filming a solid colour of its own (back teal, front orange). A capturer delivers its
 * frames at the asked rate on the thread of its SurfaceTextureHelper; switching goes to the other
 * camera.
 */
package org.webrtc

import android.content.Context
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/** One image: its size and its ARGB pixels, row by row. */
class VideoFrame internal constructor(val width: Int, val height: Int, internal val pixels: IntArray, val timestampNs: Long)

class SurfaceTextureHelper private constructor(threadName: String) {
    internal val thread = Executors.newSingleThreadScheduledExecutor { Thread(it, threadName).apply { isDaemon = true } }

    fun dispose() {
        thread.shutdown()
    }

    companion object {
        @JvmStatic
        fun create(threadName: String, sharedContext: EglBase.Context?) = SurfaceTextureHelper(threadName)
    }
}

class Camera2Enumerator(context: Context) {
    val deviceNames = arrayOf(BACK, FRONT)

    fun isBackFacing(deviceName: String) = deviceName == BACK

    fun createCapturer(deviceName: String, eventsHandler: CameraVideoCapturer.CameraEventsHandler?): CameraVideoCapturer? =
        if (deviceName in deviceNames) CameraVideoCapturer(deviceName, eventsHandler) else null

    internal companion object {
        const val BACK = "0"
        const val FRONT = "1"
        val colours = mapOf(BACK to 0xFF1E8C82.toInt(), FRONT to 0xFFE8893A.toInt())
    }
}

class CameraVideoCapturer internal constructor(private var deviceName: String, private val events: CameraEventsHandler?) {
    interface CameraEventsHandler {
        fun onCameraError(error: String)
        fun onCameraDisconnected()
        fun onCameraFreezed(error: String)
        fun onCameraOpening(name: String)
        fun onFirstFrameAvailable()
        fun onCameraClosed()
    }

    interface CameraSwitchHandler {
        fun onCameraSwitchDone(front: Boolean)
        fun onCameraSwitchError(error: String)
    }

    private var helper: SurfaceTextureHelper? = null
    private var observer: CapturerObserver? = null
    private var capture: ScheduledFuture<*>? = null
    @Volatile private var image: VideoFrame? = null

    fun initialize(surfaceTextureHelper: SurfaceTextureHelper?, context: Context, capturerObserver: CapturerObserver) {
        helper = surfaceTextureHelper
        observer = capturerObserver
    }

    fun startCapture(width: Int, height: Int, framerate: Int) {
        val observer = observer!!
        events?.onCameraOpening(deviceName)
        film(width, height)
        observer.onCapturerStarted(true)
        var first = true
        capture = helper!!.thread.scheduleAtFixedRate({
            val frame = image!!
            observer.onFrameCaptured(VideoFrame(frame.width, frame.height, frame.pixels, System.nanoTime()))
            if (first) events?.onFirstFrameAvailable()
            first = false
        }, 0, 1000L / framerate, TimeUnit.MILLISECONDS)
    }

    fun stopCapture() {
        capture?.cancel(false) ?: return
        capture = null
        observer?.onCapturerStopped()
        events?.onCameraClosed()
    }

    fun switchCamera(switchHandler: CameraSwitchHandler?) {
        val frame = image
        if (capture == null || frame == null) return switchHandler?.onCameraSwitchError("Camera is not running.") ?: Unit
        helper!!.thread.execute {
            deviceName = if (deviceName == Camera2Enumerator.BACK) Camera2Enumerator.FRONT else Camera2Enumerator.BACK
            film(frame.width, frame.height)
            switchHandler?.onCameraSwitchDone(deviceName == Camera2Enumerator.FRONT)
        }
    }

    fun dispose() {}

    /** What the camera sees: its colour over the whole frame. */
    private fun film(width: Int, height: Int) {
        image = VideoFrame(width, height, IntArray(width * height) { Camera2Enumerator.colours.getValue(deviceName) }, 0)
    }
}
