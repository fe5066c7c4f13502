/*
 * Lists cameras through the camera2 API and decides whether that API is used at all.
 * Camera2Capturer opens the camera asynchronously, with callbacks on the helper's handler, and
 * builds a capture session on a Surface over the helper's texture. Frames start only when
 * applyTorchAndZoom sets the repeating request once the session is configured. The device, session
 * and surface fields are filled in by those callbacks and cleared by stopCapture, which
 * changeCaptureFormat calls synchronously before each new open.
 */
package co.torvavel.internal.camera

import android.content.Context
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.graphics.SurfaceTexture
import android.view.Surface

/**
 * The cameras of the camera2 API.
 */
internal class Camera2Enumerator(context: Context?) : CameraEnumerator {
    /**
     * A null context makes this cast throw, so the enumerator needs a real context; isSupported is
     * the check that tolerates null.
     */
    private val cameraManager = context?.getSystemService(Context.CAMERA_SERVICE) as CameraManager

    override val deviceNames: Array<String> get() = cameraManager.cameraIdList

    override fun isFrontFacing(deviceName: String) =
        cameraManager.getCameraCharacteristics(deviceName)[CameraCharacteristics.LENS_FACING] ==
            CameraCharacteristics.LENS_FACING_FRONT

    override fun createCapturer(
        deviceName: String,
        eventsHandler: CameraVideoCapturer.CameraEventsHandler?,
    ): CameraVideoCapturer = Camera2Capturer(cameraManager, deviceName, eventsHandler)

    companion object {
        /** Camera2 is used when no camera of the device is of the legacy level. */
        fun isSupported(context: Context?): Boolean {
            val cameraManager = context?.getSystemService(Context.CAMERA_SERVICE) as? CameraManager ?: return false
            // all is true on an empty id list, so a device with no cameras counts as supported.
            return cameraManager.cameraIdList.all {
                cameraManager.getCameraCharacteristics(it)[CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL] !=
                    CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY
            }
        }
    }
}

private class Camera2Capturer(
    private val cameraManager: CameraManager,
    private val cameraId: String,
    private val events: CameraVideoCapturer.CameraEventsHandler?,
) : CameraCapturer() {
    private var device: CameraDevice? = null
    private var session: CameraCaptureSession? = null
    private var surface: Surface? = null

    override fun changeCaptureFormat(width: Int, height: Int, framerate: Int) {
        val helper = helper ?: return
        stopCapture()
        // A missing stream configuration map gives captureSize an empty size list.
        val sizes = cameraManager.getCameraCharacteristics(cameraId)[CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP]
            ?.getOutputSizes(SurfaceTexture::class.java).orEmpty()
        val size = captureSize(sizes.toList(), width, height)
        size?.let { helper.setTextureSize(it.width, it.height) }
        events?.onCameraOpening(cameraId)
        cameraManager.openCamera(cameraId, object : CameraDevice.StateCallback() {
            override fun onOpened(camera: CameraDevice) {
                device = camera
                val target = Surface(helper.surfaceTexture).also { surface = it }
                // Listening starts before the session exists, so frames are handled as soon as the
                // repeating request begins.
                helper.startListening { frame -> observer?.onFrameCaptured(frame) }
                // A camera closed before it opened (its capture released meanwhile) captures nothing;
                // the capture thread, which later captures share, goes on.
                @Suppress("DEPRECATION")
                try { camera.createCaptureSession(listOf(target), object : CameraCaptureSession.StateCallback() {
                    // applyTorchAndZoom is where the repeating request is set, so capture begins
                    // here rather than at open.
                    override fun onConfigured(captureSession: CameraCaptureSession) {
                        session = captureSession
                        applyTorchAndZoom()
                        observer?.onCapturerStarted(true)
                        events?.onFirstFrameAvailable()
                    }

                    override fun onConfigureFailed(captureSession: CameraCaptureSession) {
                        observer?.onCapturerStarted(false)
                        events?.onCameraError("Failed to configure the capture session of camera $cameraId")
                    }
                }, helper.handler) } catch (closed: IllegalStateException) { device = null }
            }

            // Closes the camera and reports; the device and session fields are cleared only by
            // stopCapture.
            override fun onDisconnected(camera: CameraDevice) {
                camera.close()
                events?.onCameraDisconnected()
            }

            override fun onError(camera: CameraDevice, error: Int) {
                camera.close()
                events?.onCameraError("Camera $cameraId failed with error $error")
            }

            override fun onClosed(camera: CameraDevice) {
                events?.onCameraClosed()
            }
        }, helper.handler)
    }

    /**
     * Returns until both device and session exist. Each call builds a new TEMPLATE_RECORD request
     * with the surface, the torch mode and, if set, the zoom ratio, and setRepeatingRequest
     * replaces the running one.
     */
    override fun applyTorchAndZoom() {
        val device = device ?: return
        val session = session ?: return
        val request = device.createCaptureRequest(CameraDevice.TEMPLATE_RECORD).apply {
            surface?.let { addTarget(it) }
            set(CaptureRequest.FLASH_MODE, if (torchOn) CaptureRequest.FLASH_MODE_TORCH else CaptureRequest.FLASH_MODE_OFF)
            zoomRatio?.let { set(CaptureRequest.CONTROL_ZOOM_RATIO, it) }
        }
        session.setRepeatingRequest(request.build(), null, helper?.handler)
    }


    /**
     * Does nothing, and sends no onCapturerStopped, if no device is held; otherwise it closes the
     * session before the device and stops listening before releasing the surface.
     */
    override fun stopCapture() {
        if (device == null) return
        session?.close()
        session = null
        device?.close()
        device = null
        helper?.stopListening()
        surface?.release()
        surface = null
        observer?.onCapturerStopped()
    }
}
