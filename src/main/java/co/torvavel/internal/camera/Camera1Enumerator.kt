/*
 * Lists and opens cameras through the old android.hardware.Camera API, naming each camera by its
 * index. Camera1Capturer opens the camera on the helper's handler thread and feeds the preview
 * texture's frames to the observer. It keeps the open camera in a field that applyTorchAndZoom and
 * stopCapture read. changeCaptureFormat always stops first, and since both post to the same
 * handler, the stop runs before the new open.
 */
package co.torvavel.internal.camera

import android.content.Context
import android.util.Size

/**
 * The cameras of the old camera API, for devices where camera2 is only of the legacy level.
 */
@Suppress("DEPRECATION")
internal class Camera1Enumerator : CameraEnumerator {
    /**
     * Names are the indices 0 to count minus one, as strings; isFrontFacing and createCapturer
     * turn them back with toInt, so any other name throws NumberFormatException.
     */
    override val deviceNames: Array<String>
        get() = Array(android.hardware.Camera.getNumberOfCameras()) { it.toString() }

    override fun isFrontFacing(deviceName: String): Boolean {
        val info = android.hardware.Camera.CameraInfo()
        android.hardware.Camera.getCameraInfo(deviceName.toInt(), info)
        return info.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT
    }

    override fun createCapturer(
        deviceName: String,
        eventsHandler: CameraVideoCapturer.CameraEventsHandler?,
    ): CameraVideoCapturer = Camera1Capturer(deviceName.toInt(), eventsHandler)
}

@Suppress("DEPRECATION")
private class Camera1Capturer(
    private val cameraId: Int,
    private val events: CameraVideoCapturer.CameraEventsHandler?,
) : CameraCapturer() {
    private var camera: android.hardware.Camera? = null

    override fun changeCaptureFormat(width: Int, height: Int, framerate: Int) {
        val helper = helper ?: return
        stopCapture()
        helper.handler.post {
            events?.onCameraOpening(cameraId.toString())
            val opened = try {
                android.hardware.Camera.open(cameraId)
            } catch (e: RuntimeException) {
                events?.onCameraError("Failed to open camera $cameraId: ${e.message}")
                observer?.onCapturerStarted(false)
                return@post
            }
            camera = opened
            val parameters = opened.parameters
            // A null size leaves both the camera's preview size and the texture size as they were.
            val size = captureSize(parameters.supportedPreviewSizes.orEmpty().map { Size(it.width, it.height) }, width, height)
            size?.let {
                parameters.setPreviewSize(it.width, it.height)
                helper.setTextureSize(it.width, it.height)
                opened.parameters = parameters
            }
            // Applied before the preview starts, so the stored torch and zoom settings hold from
            // the first frame.
            applyTorchAndZoom()
            helper.startListening { frame -> observer?.onFrameCaptured(frame) }
            opened.setPreviewTexture(helper.surfaceTexture)
            opened.startPreview()
            observer?.onCapturerStarted(true)
            events?.onFirstFrameAvailable()
        }
    }

    override fun applyTorchAndZoom() {
        val camera = camera ?: return
        val parameters = camera.parameters
        if (parameters.supportedFlashModes?.contains(android.hardware.Camera.Parameters.FLASH_MODE_TORCH) == true) {
            parameters.flashMode = if (torchOn) {
                android.hardware.Camera.Parameters.FLASH_MODE_TORCH
            } else {
                android.hardware.Camera.Parameters.FLASH_MODE_OFF
            }
        }
        // The zoom of this API is an index into the ratios it offers, in hundredths.
        val ratio = zoomRatio
        if (ratio != null && parameters.isZoomSupported) {
            // Example: with zoomRatios 100, 150, 200, 300, a ratio of 1.8 gives 180, so index 1
            // (150) is picked; a ratio of 0.5 finds none, and -1 is coerced to 0.
            parameters.zoom = parameters.zoomRatios.indexOfLast { it <= ratio * 100 }.coerceAtLeast(0)
        }
        camera.parameters = parameters
    }


    override fun stopCapture() {
        val helper = helper ?: return
        helper.handler.post {
            val opened = camera ?: return@post
            // Cleared before the release, so later calls see no camera.
            camera = null
            opened.stopPreview()
            opened.release()
            helper.stopListening()
            observer?.onCapturerStopped()
            events?.onCameraClosed()
        }
    }
}
