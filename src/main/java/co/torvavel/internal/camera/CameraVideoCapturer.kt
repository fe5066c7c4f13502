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
