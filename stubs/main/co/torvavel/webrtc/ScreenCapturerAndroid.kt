/*
 * Stand-in of the media engine (co.torvavel.webrtc): screen capture into a SurfaceTextureHelper.
 * The media projection service is not there to hand out a projection here, so the capture goes
 * through a virtual display of the display manager, as a projection's display would; stopping it
 * ends the projection and tells its callback.
 */
package co.torvavel.webrtc

import android.content.Context
import android.content.Intent
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.projection.MediaProjection
import android.view.Surface

open class ScreenCapturerAndroid(
    private val mediaProjectionPermissionResultData: Intent,
    private val mediaProjectionCallback: MediaProjection.Callback,
) {
    private var virtualDisplay: VirtualDisplay? = null
    private var surfaceTextureHelper: SurfaceTextureHelper? = null
    private var capturerObserver: CapturerObserver? = null
    private var context: Context? = null

    @Volatile
    var numCapturedFrames: Long = 0
        private set

    fun initialize(surfaceTextureHelper: SurfaceTextureHelper, context: Context, capturerObserver: CapturerObserver) {
        this.surfaceTextureHelper = surfaceTextureHelper
        this.context = context
        this.capturerObserver = capturerObserver
    }

    fun startCapture(width: Int, height: Int, framerate: Int) {
        val helper = surfaceTextureHelper!!
        val observer = capturerObserver!!
        helper.setTextureSize(width, height)
        val displayManager = context!!.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        virtualDisplay = displayManager.createVirtualDisplay(
            "WebRTC_ScreenCapture", width, height, 400, Surface(helper.surfaceTexture),
            DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC,
        )
        observer.onCapturerStarted(true)
        helper.startListening { frame ->
            numCapturedFrames++
            observer.onFrameCaptured(frame)
        }
    }

    fun stopCapture() {
        val helper = surfaceTextureHelper ?: return
        helper.handler.post {
            helper.stopListening()
            capturerObserver?.onCapturerStopped()
            virtualDisplay?.release()
            virtualDisplay = null
            mediaProjectionCallback.onStop()
        }
    }

    fun dispose() {}
}
