/*
 * Builds and releases the local camera, microphone and screen-capture media that a peer connection
 * asks for. The live sources, capturers, helper and processor are kept in shared CallClient fields
 * so that later requests can reuse or release them. requestUserMedia decodes JSON constraints and,
 * for video, either keeps the current camera source and only reapplies torch and zoom, or disposes
 * it and builds a new camera, capturer, optional processor and source. It then adds fresh video
 * and audio tracks to the stream for the given peer connection id. getDisplayMedia does the same
 * for screen capture. The dispose functions release each source before its capturer.
 */
package co.torvavel

import android.util.Log

import co.torvavel.context.CallClientSharedContext
import co.torvavel.internal.camera.BanubaVideoProcessor
import co.torvavel.internal.camera.Camera1Enumerator
import co.torvavel.internal.camera.Camera2Enumerator
import co.torvavel.internal.camera.CameraEnumerator
import co.torvavel.internal.camera.CameraVideoCapturer
import co.torvavel.model.MediaConstraints
import co.torvavel.model.MediaDeviceInfo
import co.torvavel.settings.FacingMode
import co.torvavel.util.EglUtils
import co.torvavel.util.ScreenVideoCapturer
import co.torvavel.webrtc.DefaultVideoDecoderFactory
import co.torvavel.webrtc.MediaStream
import co.torvavel.webrtc.SurfaceTextureHelper

import java.util.UUID

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

internal class CallClientMediaManager : CameraVideoCapturer.CameraEventsHandler {

  companion object {

    private const val TAG = "StaticCallClient"

    /**
     * A null facing mode accepts any camera, user accepts only front cameras, and any other value
     * accepts only cameras that are not front-facing.
     */
    private fun matchesFacingMode(facingMode: FacingMode?, isFront: Boolean): Boolean {
      return when (facingMode) {
        null -> true
        FacingMode.user -> isFront
        else -> !isFront
      }
    }

    /**
     * Requires peerConnectionFactory to be set, or the !! throws. A malformed JSON string fails in
     * decodeFromString before any shared state changes.
     */
    private fun getUserMedia(peerConnectionId: Long, jsonMediaConstraints: String) {
      val peerConnectionFactory = CallClientSharedContext.peerConnectionFactory!!
      val mediaStream = MediaStream(peerConnectionId)
      Log.d(TAG, "json constraints: $jsonMediaConstraints")
      val mediaConstraints =
          CallClient.json.decodeFromString(
              MediaConstraints.serializer(), jsonMediaConstraints)
      Log.d(TAG, "getUserMedia media constraints: $mediaConstraints")

      // This must be read before the next line overwrites it, because it is the only copy of the
      // last request and change detection compares against it.
      val prevVideoConstraints = CallClient.videoConstraints

      CallClient.videoConstraints = mediaConstraints.video

      if (mediaConstraints.video != null) {
        // The check and the store run under one lock, so concurrent callers on that lock create at
        // most one helper. A failed creation leaves the field null, so the next request tries
        // again.
        val surfaceTextureHelper: SurfaceTextureHelper? =
            synchronized(CallClient.mediaManager) {
              // Reuse the existing SurfaceTextureHelper if one was already created.
              var existing = CallClient.surfaceTextureHelper

              if (existing == null) {
                try {
                  existing =
                      SurfaceTextureHelper.create(
                          "VideoCapturerThread", EglUtils.getEglBase().eglBaseContext)
                  if (existing != null) {
                    CallClient.surfaceTextureHelper = existing
                  } else {
                    Log.e(TAG, "SurfaceTextureHelper.create returned null")
                  }
                } catch (t: Throwable) {
                  // EGL/GLES may be unavailable; continue without a helper instead of crashing.
                  Log.e(TAG, "Failed to create video capturer SurfaceTextureHelper", t)
                }
              }

              existing
            }

        // Without a helper the camera is released, the error is reported and no video track is
        // added, but the audio handling below still runs.
        if (surfaceTextureHelper == null) {
          Log.e(TAG, "Unable to start camera capture: no SurfaceTextureHelper")
          disposeCamera()
          CallClientSharedContext.notifyCameraInitError(
              "Camera capture failed: video initialization error (EGL/GLES unavailable on " +
                  "this device). The camera input has been disabled.")
        } else {

          // Recreate the video source only when the video constraints changed.
          var changedConstraints =
              CallClient.cameraVideoSource == null ||
                  CallClient.cameraVideoCapturer == null ||
                  prevVideoConstraints == null ||
                  mediaConstraints.video.width != prevVideoConstraints.width ||
                  mediaConstraints.video.height != prevVideoConstraints.height ||
                  mediaConstraints.video.deviceId != prevVideoConstraints.deviceId ||
                  mediaConstraints.video.frameRate != prevVideoConstraints.frameRate ||
                  mediaConstraints.video.aspectRatio != prevVideoConstraints.aspectRatio ||
                  mediaConstraints.video.facingMode != prevVideoConstraints.facingMode ||
                  mediaConstraints.video.dailyVideoProcessor !=
                      prevVideoConstraints.dailyVideoProcessor
                      // .dailyVideoProcessorData is not compared.

          var isNewTorch =
              mediaConstraints.video.torch != prevVideoConstraints?.torch

          // An explicit exact value wins over ideal, and with neither the torch is off. For
          // example, exact=false with ideal=true gives false.
          val torchExact = mediaConstraints.video.torch?.exact
          val torchIdeal = mediaConstraints.video.torch?.ideal
          val isEnabledTorch = torchExact ?: torchIdeal ?: false

          // This compares whole constraint objects. When there is no previous request it only
          // matters if zoomRatio is set, and in that case changedConstraints is already true.
          var isNewZoomRatio = mediaConstraints.video.zoomRatio != prevVideoConstraints?.zoomRatio

          val zoomRatioExact = mediaConstraints.video.zoomRatio?.exact
          val zoomRatioIdeal = mediaConstraints.video.zoomRatio?.ideal
          // This may be null when the request has no zoom constraint. The null is passed on to
          // setZoom as is.
          val zoomRatio = zoomRatioExact ?: zoomRatioIdeal

          // changedConstraints is true on the first request, when either the source or the
          // capturer is missing, or when any compared field differs. Otherwise the existing source
          // is kept.
          val videoSource =
              if (changedConstraints) {
                Log.i(TAG, "Recreating video source")

                // Requires applicationContextRef to be set. A collected context throws here, and
                // requestUserMedia logs and rethrows that.
                val contextRef = CallClient.applicationContextRef!!
                val ctx = contextRef.get()

                if (ctx == null) {
                  throw Exception("Missing context")
                }

                // Dispose the previous source, capturer and processor before creating new ones.
                disposeCamera()

                val exactDeviceId = mediaConstraints.video.deviceId?.exact
                val idealFacingMode = mediaConstraints.video.facingMode?.ideal
                val frameRate = mediaConstraints.video.frameRate
                val width = mediaConstraints.video.width
                val height = mediaConstraints.video.height

                // Camera2 is chosen when it is supported for this context; otherwise Camera1 is
                // used.
                val cameraEnumerator: CameraEnumerator =
                    if (Camera2Enumerator.isSupported(contextRef.get())) {
                      Camera2Enumerator(contextRef.get())
                    } else {
                      Camera1Enumerator()
                    }

                CallClient.cameraEnumerator = cameraEnumerator

                val deviceNames = cameraEnumerator.deviceNames.toList()

                // An exact device id is used only if it exists and fits the ideal facing mode. An
                // exact back camera with ideal=user is therefore skipped, and the first front
                // camera is picked instead. With no facing mode the preference defaults to front
                // cameras. If there is no front camera, the first listed device is used, and null
                // means no cameras.
                val deviceToUse =
                    when {
                      // If the device id specifies a camera, use it! it's the correct match
                      exactDeviceId != null && deviceNames.contains(exactDeviceId) && matchesFacingMode(idealFacingMode, cameraEnumerator.isFrontFacing(exactDeviceId)) ->
                          exactDeviceId

                      // if not, attempt to select the camera that matches the preferred
                      // facing mode (defaulting to user cam)
                      deviceNames.find {
                              matchesFacingMode(idealFacingMode ?: FacingMode.user, cameraEnumerator.isFrontFacing(it))
                          }
                          // The same predicate runs twice, once here to test for a match and once
                          // below to take it, so both runs select the same device.
                          != null ->
                          deviceNames.find {
                            matchesFacingMode(idealFacingMode
                                    ?: FacingMode.user, cameraEnumerator.isFrontFacing(it))
                          }

                      // Otherwise fall back to the first available camera
                      deviceNames.isNotEmpty() -> deviceNames[0]

                      // There are no cameras!
                      else -> null
                    }

                CallClient.cameraVideoCapturer =
                    if (deviceToUse != null) {
                      CallClient.cameraVideoCapturer?.stopCapture()
                      CallClient.cameraVideoCapturer?.dispose()
                      CallClient.cameraVideoCapturer = null

                      // The capturer reports camera events to CallClient.mediaManager as its
                      // CameraEventsHandler.
                      cameraEnumerator.createCapturer(deviceToUse, CallClient.mediaManager)
                    } else {
                      null
                    }

                // Create video source
                val videoSource = peerConnectionFactory.createVideoSource(false, true)
                // Frames from the capturer go to this observer. When a processor is set, it
                // receives the source's observer and the capturer feeds the processor's observer
                // instead.
                var capturerObserver = videoSource.capturerObserver

                // When no camera was found the capturer is null, so these calls and the
                // initialization below are skipped. A source and a track are still created, but no
                // frames feed them.
                CallClient.cameraVideoCapturer?.setTorch(isEnabledTorch)
                CallClient.cameraVideoCapturer?.setZoom(zoomRatio)

                // Check if video processor is specified
                if (mediaConstraints.video.dailyVideoProcessor != null) {
                  // Get the video processor data
                  val dailyVideoProcessorData =
                      mediaConstraints.video.dailyVideoProcessorData
                          ?: throw Exception("Missing video processor token")

                  // Create the Banuba video processor
                  val banubaVideoProcessor =
                      BanubaVideoProcessor(
                          ctx, mediaConstraints.video.dailyVideoProcessor,
                          dailyVideoProcessorData, capturerObserver)

                  // Register processor for cleanup
                  CallClient.videoProcessor = banubaVideoProcessor

                  // Use the Banuba processor's capturer observer instead
                  capturerObserver = banubaVideoProcessor.capturerObserver
                }

                // The capturer must be initialized with the helper and the observer before
                // changeCaptureFormat is called.
                CallClient.cameraVideoCapturer?.initialize(
                    surfaceTextureHelper,
                    ctx,
                    capturerObserver, // Use the processor's observer if available
                )

                // Only ideal values are used here. A missing ideal becomes Int.MAX_VALUE, and the
                // frame rate is converted with toInt.
                CallClient.cameraVideoCapturer?.changeCaptureFormat(
                    width?.ideal ?: Int.MAX_VALUE,
                    height?.ideal ?: Int.MAX_VALUE,
                    frameRate?.ideal?.toInt() ?: Int.MAX_VALUE)

                // The camera source is kept in cameraVideoSource, which disposeCamera releases.
                CallClient.cameraVideoSource = videoSource

                videoSource
              } else {

                // In this branch both cameraVideoSource and cameraVideoCapturer were found
                // non-null while computing changedConstraints, which the !! calls below rely on.
                Log.i(TAG, "Using existing video source")

                // The torch is set only when its constraint differs from the previous request, and
                // it is switched off when neither exact nor ideal is given.
                if (isNewTorch) {
                  CallClient.cameraVideoCapturer!!.setTorch(isEnabledTorch)
                }

                if (isNewZoomRatio) {
                  CallClient.cameraVideoCapturer!!.setZoom(zoomRatio)
                }

                // The same source is returned, but a new video track with a fresh random id is
                // still created for it below.
                CallClient.cameraVideoSource!!
              }
          // Create a video track from the current video source
          mediaStream.addTrack(
              peerConnectionFactory.createVideoTrack(UUID.randomUUID().toString(), videoSource))
        }
      } else {
        // No video constraints means video is disabled
        disposeCamera()
      }
      // Each call adds a new audio track with a random id, using the shared source if one is set
      // or else a newly created one, which becomes the shared source.
      if (mediaConstraints.audio != null) {
        // Reuse the shared audio source if there is one
        val audioSource =
            CallClient.audioSource
                ?: run {
                  // The source is created with an empty constraints object and stored for reuse by
                  // later requests.
                  peerConnectionFactory.createAudioSource(co.torvavel.webrtc.MediaConstraints())
                      .also { CallClient.audioSource = it }
                }
        mediaStream.addTrack(
            peerConnectionFactory.createAudioTrack(UUID.randomUUID().toString(), audioSource))
      } else {
        // A request without audio releases the shared source, so the next request that has audio
        // creates a new one.
        CallClient.audioSource?.dispose()
        CallClient.audioSource = null
      }
    }

    /**
     * Passed to ScreenVideoCapturer as its end callback. It releases the screen source and
     * capturer, then tells listeners that sharing stopped.
     */
    private fun onScreenCapturerEnded() {
      Log.i(TAG, "ScreenVideoCapturer onScreenCapturerEnded invoked")
      disposeScreenCapture()
      CallClientSharedContext.notifyScreenShareStopped()
    }

    /**
     * Releases the source, then the capturer, then the processor registered in
     * videoProcessor. Each field is nulled, so a repeat call releases nothing twice.
     */
    internal fun disposeCamera() {
      Log.i(TAG, "Disposing of video source/capturer")
      CallClient.cameraVideoSource?.dispose()
      CallClient.cameraVideoSource = null

      CallClient.cameraVideoCapturer?.stopCapture()
      CallClient.cameraVideoCapturer?.dispose()
      CallClient.cameraVideoCapturer = null
      CallClient.videoProcessor?.close()
      CallClient.videoProcessor = null
    }

    /**
     * Releases the source before the capturer and nulls each field, so a repeat call finds nothing
     * left to release. Unlike disposeCamera, there is no processor to close here.
     */
    internal fun disposeScreenCapture() {
      Log.i(TAG, "Disposing of screen video source/capturer")
      CallClient.screenVideoSource?.dispose()
      CallClient.screenVideoSource = null

      CallClient.screenVideoCapturer?.stopCapture()
      CallClient.screenVideoCapturer?.dispose()
      CallClient.screenVideoCapturer = null
    }
  }

  @Synchronized
  fun createVideoDecoderFactory(): DefaultVideoDecoderFactory {
    // The decoder factory gets the shared EGL context, or null when none is available.
    return DefaultVideoDecoderFactory(EglUtils.eglBaseContextOrNull())
  }

  @Synchronized
  fun createEncoderFactory(): CallClient.DailyEncoderFactory {
    return CallClient.DailyEncoderFactory()
  }

  /**
   * The lock on this instance serializes requests, so the reuse checks in getUserMedia never see a
   * half-built camera from another request through this path.
   */
  @Synchronized
  fun requestUserMedia(
      peerConnectionId: Long,
      jsonMediaConstraints: String,
  ) {

    try {
      // Any Throwable is logged, passed to the default uncaught-exception handler if one is set,
      // and then rethrown to the caller.
      getUserMedia(peerConnectionId, jsonMediaConstraints)
    } catch (e: Throwable) {
      // Report the failure to the default uncaught-exception handler before rethrowing.
      Log.e("CallClient", "Exception in getUserMedia", e)
      Thread.getDefaultUncaughtExceptionHandler()?.uncaughtException(Thread.currentThread(), e)
      throw e
    }
  }

  override fun onCameraError(error: String) {
    // ignore
  }

  /**
   * Only disconnection is forwarded to listeners; the other camera events are ignored.
   */
  override fun onCameraDisconnected() {
    CallClientSharedContext.notifyCameraDisconnected()
  }

  override fun onCameraFreezed(error: String) {
    // ignore
  }

  override fun onCameraOpening(cameraName: String) {
    // ignore
  }

  override fun onFirstFrameAvailable() {
    // ignore
  }

  override fun onCameraClosed() {
    // ignore
  }

  @Synchronized
  fun enumerateDevicesJson(): String {
    return try {
      // A missing devices manager throws, and the error is logged and rethrown like any other
      // failure. An empty device list encodes as an empty JSON array.
      val devicesManager =
          CallClientSharedContext.webRTCDevicesManager
              ?: throw RuntimeException("Devices manager was null")
      val devices = devicesManager.enumerateDevices()
      Json.Default.encodeToString(ListSerializer(MediaDeviceInfo.serializer()), devices)
    } catch (e: Exception) {
      Log.e(TAG, "Got exception in eunmerateDevices", e)
      throw e
    }
  }

  @Synchronized
  fun getAudioDevice(): String {
    // Requires the audio manager to be set, or the !! throws.
    return CallClientSharedContext.audioManager!!.getAudioDevice()
  }

  @Synchronized
  fun getSdkVersion() = (WrappingSdk.current?.second ?: "0.41.0").also {
    Log.d(TAG, "Version reported to daily-core is $it")
  }

  @Synchronized
  fun getSdkName() = WrappingSdk.current?.first ?: "daily-android"


  @Synchronized
  fun getDisplayMedia(peerConnectionId: Long): Boolean {
    Log.i(TAG, "getDisplayMedia invoked")

    // Creating the helper fails when EGL/GLES is unavailable; handle that without crashing.
    var surfaceTextureHelper: SurfaceTextureHelper? = null
    try {
      // A new helper is created on every call instead of being shared the way the camera helper
      // is.
      surfaceTextureHelper =
          SurfaceTextureHelper.create("ScreenVideoCapturerThread", EglUtils.getEglBase().eglBaseContext)
    } catch (t: Throwable) {
      Log.e(TAG, "Failed to create screen capture SurfaceTextureHelper", t)
    }

    try {
      if (surfaceTextureHelper == null) {
        Log.e(TAG, "Unable to start screen share: no SurfaceTextureHelper " +
            "(EGL/GLES unavailable)")
        CallClientSharedContext.notifyScreenShareError(
            "Screen share failed: video initialization error (EGL/GLES unavailable on " +
                "this device).")
        return false
      }
      val mediaStream = MediaStream(peerConnectionId)

      val peerConnectionFactory = CallClientSharedContext.peerConnectionFactory!!

      // A missing context or projection intent throws from the !! here. That throw is an
      // Exception, so it is caught below and the method returns false.
      CallClient.screenVideoCapturer =
          ScreenVideoCapturer(
              CallClient.applicationContextRef!!.get()!!,
              CallClient.screenShareProjectionIntent.get()!!,
              ::onScreenCapturerEnded)
      val videoSource = peerConnectionFactory.createVideoSource(true, false)
      CallClient.screenVideoCapturer?.initialize(
          surfaceTextureHelper,
          // Pass through the observer
          videoSource.capturerObserver)

      // Keep the video source so it can be disposed later
      CallClient.screenVideoSource = videoSource

      val track =
          peerConnectionFactory.createVideoTrack(UUID.randomUUID().toString(), videoSource)

      // Start capturing.
      CallClient.screenVideoCapturer?.startCapture()

      // The track is added only after capture has started.
      mediaStream.addTrack(track)
      return true
    } catch (e: Exception) {
      Log.e(TAG, "Failed to getDisplayMedia", e)
      disposeScreenCapture()
      return false
    }
  }

  @Synchronized
  fun selectAudioDevice(deviceId: String?) {
    // A non-null id routes audio to that device when an audio manager exists. A null id restores
    // the default route, and with no manager nothing happens.
    if (deviceId != null && CallClientSharedContext.audioManager != null) {
      CallClientSharedContext.audioManager!!.setAudioDevice(deviceId)
    } else {
      CallClientSharedContext.audioManager?.restoreToDefaultAudioRoute()
    }
  }
}
