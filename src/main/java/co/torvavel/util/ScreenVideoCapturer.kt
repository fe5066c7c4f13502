/*
 * Feeds a media-projection screen capture into WebRTC at a size that tracks the display.
 * initialize stores the SurfaceTextureHelper, and startCapture then dereferences it with !!, so
 * initialize must come first. startCapture launches a 200 ms loop on the helper's handler that
 * re-sends frames when the screen is static. Orientation changes and captured-content resizes both
 * go through maybeChangeCaptureFormat, which resizes the capturer's VirtualDisplay through
 * reflection. stopCapture and dispose post their work to that same handler, so it runs in order
 * with the frame loop.
 */
package co.torvavel.util

import android.content.Context
import android.content.Intent
import android.hardware.display.VirtualDisplay
import android.media.projection.MediaProjection
import android.os.Build
import android.util.DisplayMetrics
import android.util.Log
import android.view.OrientationEventListener
import android.view.Surface
import android.view.WindowManager

import co.torvavel.callclient.CaptureSize
import co.torvavel.internal.screen.DailyScreenCapturerAndroid
import co.torvavel.webrtc.CapturerObserver
import co.torvavel.webrtc.ScreenCapturerAndroid
import co.torvavel.webrtc.SurfaceTextureHelper

internal class ScreenVideoCapturer(
    private val appContext: Context,
    mediaProjectionPermissionResultData: Intent,
    private val onScreenCapturerEnded: () -> Unit,
) {
    /**
     * Used only by computeCaptureSize to read the current display bounds.
     */
    private val windowManager: WindowManager =
        appContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    private val frameRate = 30
    /**
     * The callback ties the projection's life to this object: a stop ends the session through
     * onScreenCapturerEnded, a content resize reuses the orientation resize path, and a visibility
     * change is only logged.
     */
    private val screenCapturer =
        DailyScreenCapturerAndroid(mediaProjectionPermissionResultData, object : MediaProjection.Callback() {
            override fun onStop() {
                Log.i(TAG, "Media projection stopped.")
                onScreenCapturerEnded()
            }

            override fun onCapturedContentResize(width: Int, height: Int) {
                Log.i(TAG, "Media projection onCapturedContentResize $width x $height.")
                // This call returns without work if the recomputed size equals lastCaptureSize.
                maybeChangeCaptureFormat()
            }

            override fun onCapturedContentVisibilityChanged(isVisible: Boolean) {
                Log.i(TAG, "Media projection onCapturedContentVisibilityChanged $isVisible.")
            }
        })

    /**
     * Holds the configuration orientation constant, not sensor degrees, so it changes only when
     * the system actually switches between portrait and landscape.
     */
    private var orientation: Int = appContext.resources.configuration.orientation
    private var surfaceTextureHelper: SurfaceTextureHelper? = null
    /**
     * Read and written only inside the block that stopCapture posts to the helper's handler, so
     * the stop work runs at most once however often stopCapture is called.
     */
    private var stopped: Boolean = false
    /**
     * The size most recently sent to the capturer; maybeChangeCaptureFormat compares against it to
     * skip redundant resizes.
     */
    private var lastCaptureSize: CaptureSize? = null

    private val frameInjectionRunnable: Runnable = object : Runnable {
        // WebRTC screen capturer only forwards new frames (similar to the camera capturer).
        // That means if the screen is not changing contents, we don't get new frames, and the
        // video might stop streaming frames. But we do want to keep streaming frames even if the
        // screen is not changing. To achieve that behavior, we inject the last video frame at a
        // fixed frame rate.

        private var lastFrameCount: Long = 0L

        override fun run() {
            val newFrameCount = screenCapturer.numCapturedFrames

            // At 30 fps about six frames arrive in 200 ms, so a gap of at most one means the
            // screen is idle; for example, counts of 100 then 101 force a frame, while 100 then
            // 107 do not.
            if ((newFrameCount - lastFrameCount) <= 1) {
                surfaceTextureHelper?.forceFrame()
            }

            lastFrameCount = newFrameCount

            // The loop re-posts itself for as long as a helper exists; stopCapture ends it with
            // removeCallbacks on the same handler.
            surfaceTextureHelper?.handler?.postDelayed(this, 200L)
        }
    }

    private val orientationListener = object : OrientationEventListener(appContext) {
        // The degree argument is ignored because the sensor reports small tilts constantly; only a
        // change in configuration orientation triggers a recompute.
        override fun onOrientationChanged(degree: Int) {
            val newOrientation = appContext.resources.configuration.orientation

            if (orientation == newOrientation) {
                return
            }

            orientation = newOrientation

            maybeChangeCaptureFormat()
        }
    }

    init {
        // Without an orientation sensor the listener stays off, and size changes then arrive only
        // through onCapturedContentResize.
        if (orientationListener.canDetectOrientation()) {
            orientationListener.enable()
        }
    }

    fun dispose() {
        val localSurfaceTextureHelper = this.surfaceTextureHelper

        // With no helper, nothing was initialized, so only the listener needs turning off.
        if (localSurfaceTextureHelper == null) {
            this.orientationListener.disable()
            return
        }

        // Disposal is posted to the helper's thread, so it runs after any stopCapture work posted
        // earlier; the helper, made for this capture, goes with it.
        localSurfaceTextureHelper.getHandler().post {
            screenCapturer.dispose()
            localSurfaceTextureHelper.dispose()
        }
    }

    fun initialize(
        surfaceTextureHelper: SurfaceTextureHelper,
        capturerObserver: CapturerObserver
    ) {
        // Must be set before startCapture, which dereferences this field with !! to schedule the
        // frame loop.
        this.surfaceTextureHelper = surfaceTextureHelper
        screenCapturer.initialize(surfaceTextureHelper, appContext, capturerObserver)
    }

    fun startCapture() {
        val captureSize = computeCaptureSize()
        // Recorded so that a later rotation to the same size is recognised and skipped.
        lastCaptureSize = captureSize
        screenCapturer.startCapture(captureSize.width, captureSize.height, frameRate)

        // Delay the first check to verify if new frames were received. If this check happens
        // immediately after we start the capture, it is possible no frames were received yet.
        surfaceTextureHelper!!.handler.postDelayed(frameInjectionRunnable, 200)
    }

    fun stopCapture() {
        val localSurfaceTextureHelper = surfaceTextureHelper

        if (localSurfaceTextureHelper == null) {
            this.orientationListener.disable()
            return
        }

        val handler = localSurfaceTextureHelper.getHandler()
        // Posting puts the stop work on the helper's thread, the same thread the frame-injection
        // runnable runs on, so removeCallbacks cannot race a running tick.
        handler.post {
            if (stopped) {
                Log.i(TAG, "ScreenVideoCapturer has already stopped")
                return@post
            }
            stopped = true
            handler.removeCallbacks(frameInjectionRunnable)
            orientationListener.disable()
            screenCapturer.stopCapture()
            Log.i(TAG, "Stopping to inject new frames.")
        }
    }

    /**
     * Example: a portrait size of 1080 x 2340 recomputed after rotation as 2340 x 1080 differs in
     * width, so the new size is stored and applied. Any exception from the computation or the
     * reflection is caught and only logged.
     */
    private fun maybeChangeCaptureFormat() {
        try {
            val recomputedCaptureSize = computeCaptureSize()

            val lastCaptureSize = this.lastCaptureSize

            if (lastCaptureSize != null &&
                recomputedCaptureSize.width == lastCaptureSize.width &&
                recomputedCaptureSize.height == lastCaptureSize.height
            ) {
                Log.i(TAG, "Already applied the selected dimension!")
                return
            }

            this.lastCaptureSize = recomputedCaptureSize

            applyCaptureFormat(recomputedCaptureSize)
        } catch (e: Exception) {
            Log.e(TAG, "Failed when trying to change the capture format!")
        }
    }

    private fun applyCaptureFormat(captureFormat: CaptureSize) {
        Log.i(TAG, "Changing the screen capture format.")

        // Reads ScreenCapturerAndroid's private virtualDisplay field from screenCapturer.
        // getDeclaredField throws if the field does not exist, and maybeChangeCaptureFormat
        // catches that.
        val virtualDisplayField = ScreenCapturerAndroid::class.java.getDeclaredField("virtualDisplay")

        virtualDisplayField?.setAccessible(true)

        val virtualDisplayObject = virtualDisplayField?.get(screenCapturer)

        Log.i(TAG, "SetTextureSize ${captureFormat.width} x ${captureFormat.height}")
        // as? yields null when the field holds no VirtualDisplay, for example before capture
        // starts; the texture size is still set, but resize and setSurface are skipped.
        val virtualDisplay = virtualDisplayObject as? VirtualDisplay
        surfaceTextureHelper?.setTextureSize(captureFormat.width, captureFormat.height)
        virtualDisplay?.resize(captureFormat.width, captureFormat.height, 400)
        // A new Surface over the helper's SurfaceTexture is attached after the resize, so the
        // display renders into the texture at the new size.
        virtualDisplay?.setSurface(Surface(surfaceTextureHelper?.surfaceTexture))
    }

    private fun computeCaptureSize(): CaptureSize {
        // On API 30 and above the maximum window bounds are used; older releases read the real
        // display metrics, which include system bar areas.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val currentMetrics = this.windowManager.maximumWindowMetrics

            val boundsWidth = currentMetrics.bounds.width()
            val boundsHeight = currentMetrics.bounds.height()
            Log.i(TAG, "Current window metrics $boundsWidth x $boundsHeight")
            return CaptureSize(boundsWidth, boundsHeight)
        } else {
            val realMetrics = DisplayMetrics()

            @Suppress("DEPRECATION")
            windowManager.defaultDisplay.getRealMetrics(realMetrics);

            return CaptureSize(realMetrics.widthPixels, realMetrics.heightPixels)
        }
    }

    companion object {
        private const val TAG = "ScreenVideoCapturer"
    }
}
