package co.torvavel.internal.camera

import android.content.Context
import co.torvavel.webrtc.CapturerObserver
import co.torvavel.webrtc.SurfaceTextureHelper

/**
 * Captures one camera into a SurfaceTextureHelper, with torch and zoom. changeCaptureFormat starts
 * the capture at the given size, or restarts it there.
 */
internal interface CameraVideoCapturer {
    interface CameraEventsHandler {
        fun onCameraError(error: String)

        fun onCameraDisconnected()

        fun onCameraFreezed(error: String)

        fun onCameraOpening(cameraName: String)

        fun onFirstFrameAvailable()

        fun onCameraClosed()
    }

    fun initialize(surfaceTextureHelper: SurfaceTextureHelper, context: Context, capturerObserver: CapturerObserver)

    fun changeCaptureFormat(width: Int, height: Int, framerate: Int)

    fun stopCapture()

    fun dispose()

    fun setTorch(enabled: Boolean)

    fun setZoom(zoomRatio: Float?)
}

/** What the capturers share: where they capture to, and the torch and zoom they apply. */
internal abstract class CameraCapturer : CameraVideoCapturer {
    protected var helper: SurfaceTextureHelper? = null
    protected var observer: CapturerObserver? = null
    protected var torchOn = false
    protected var zoomRatio: Float? = null

    override fun initialize(surfaceTextureHelper: SurfaceTextureHelper, context: Context, capturerObserver: CapturerObserver) {
        helper = surfaceTextureHelper
        observer = capturerObserver
    }

    /** Applies the torch and zoom to the running capture, on the capture thread. */
    protected abstract fun applyTorchAndZoom()

    override fun setTorch(enabled: Boolean) {
        torchOn = enabled
        helper?.handler?.post { applyTorchAndZoom() }
    }

    override fun setZoom(zoomRatio: Float?) {
        this.zoomRatio = zoomRatio
        helper?.handler?.post { applyTorchAndZoom() }
    }

    override fun dispose() = stopCapture()
}
