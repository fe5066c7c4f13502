/*
 * Runs camera frames through the Banuba effect player to add a background blur or background
 * image. Frames from the capturer are converted into SDK frame data and pushed into a stream
 * input. The player renders the effect chosen at construction, and each rendered I420 frame is
 * wrapped as a video frame and passed to the downstream observer. Start, stop, frame pushes and
 * shutdown are all posted to one handler thread, so they run in the order they were posted. The
 * plugin version check and the one-time SDK initialization both happen before the player is built.
 */
package co.torvavel.internal.camera

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.util.Size
import co.torvavel.model.DailyVideoProcessorConstraint
import co.torvavel.webrtc.CapturerObserver
import co.torvavel.webrtc.JavaI420Buffer
import co.torvavel.webrtc.VideoFrame
import com.banuba.sdk.effect_player.CameraOrientation
import com.banuba.sdk.frame.FramePixelBuffer
import com.banuba.sdk.frame.FramePixelBufferFormat
import com.banuba.sdk.input.StreamInput
import com.banuba.sdk.manager.BanubaSdkManager
import com.banuba.sdk.output.FrameOutput
import com.banuba.sdk.output.IOutput
import com.banuba.sdk.player.Player
import com.banuba.sdk.types.FrameData
import com.banuba.sdk.types.FullImageData
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

public class BanubaVideoProcessor(
    appContext: Context,
    mode: DailyVideoProcessorConstraint,
    banubaKey: String,
    output: CapturerObserver,
) : AutoCloseable {
    private val outputObserver: CapturerObserver = output
    private val frameThread: HandlerThread = HandlerThread("BanubaFilter").apply { start() }
    private val frameHandler: Handler = Handler(frameThread.looper)

    private val player: Player
    private val streamInput: StreamInput
    private val frameOutput: FrameOutput

    companion object {
        private val lock: Any = Any()
        private var initialized: Boolean = false

        /**
         * Calls the plugin's static version method by reflection, so the class must be on the
         * classpath. A missing class, a missing method or any other failure becomes a
         * RuntimeException, and any version other than 1 is also rejected.
         */
        fun checkPluginVersionCode() {
            val version: Int
            try {
                version = Class.forName("co.torvavel.client.videoprocessor.Internal_DailyVideoProcessorPlugin")
                    .getDeclaredMethod("internal_versionCode")
                    .invoke(null) as Int
            } catch (e: ClassNotFoundException) {
                throw RuntimeException("Video processor plugin not loaded. Please see the documentation and add the necessary dependency", e)
            } catch (e: NoSuchMethodException) {
                throw RuntimeException("Incompatible video processor plugin version", e)
            } catch (e: Exception) {
                throw RuntimeException("Error initializing video processor plugin")
            }
            if (version != 1) {
                throw RuntimeException("Incompatible video processor plugin version. Please check the documentation.")
            }
        }

        /**
         * Pauses before closing the player and output. The thread is quit last with quitSafely, so
         * messages already due in its queue are still handled.
         */
        private fun shutdown(processor: BanubaVideoProcessor) {
            processor.player.pause()
            processor.player.close()
            processor.frameOutput.close()
            processor.frameThread.quitSafely()
        }

        /**
         * Builds the I420 buffer from the three planes of the rendered buffer and their row
         * strides. The rotation is 0, and the timestamp is taken when the frame is emitted, not
         * from the input frame.
         */
        private fun handleFrameOutput(processor: BanubaVideoProcessor, output: IOutput, pixelBuffer: FramePixelBuffer) {
            val i420buffer = JavaI420Buffer.wrap(pixelBuffer.width, pixelBuffer.height,
                pixelBuffer.getPlane(0), pixelBuffer.getBytesPerRowOfPlane(0),
                pixelBuffer.getPlane(1), pixelBuffer.getBytesPerRowOfPlane(1),
                pixelBuffer.getPlane(2), pixelBuffer.getBytesPerRowOfPlane(2),
                null)

            val videoFrame = VideoFrame(
                i420buffer,
                0,
                System.nanoTime()
            )

            processor.outputObserver.onFrameCaptured(videoFrame)

            // Release resources
            videoFrame.release()
        }
    }

    init {
        checkPluginVersionCode()

        // The lock and flag belong to the companion, so across all instances the SDK is
        // initialized only once.
        synchronized(lock) {
            if (!initialized) {
                BanubaSdkManager.initialize(appContext, banubaKey, arrayOf<String>())
                initialized = true
            }
        }

        player = Player()

        streamInput = StreamInput()
        player.use(streamInput)

        // The callback captures this instance, so each rendered frame reaches this processor's
        // observer.
        frameOutput = FrameOutput { frameSource, pixelBuffer -> handleFrameOutput(this, frameSource, pixelBuffer) }
        frameOutput.setFormat(FramePixelBufferFormat.I420_BT601_FULL)
        player.use(frameOutput)

        // The image path is JSON-encoded, so quotes and backslashes stay inside one valid script
        // string. For example, a path of a"b becomes "a\"b".
        player.loadAsync("effects/background").evalJs(
            when(mode) {
            is DailyVideoProcessorConstraint.BackgroundBlur -> "Background.blur(${mode.strength})"
            is DailyVideoProcessorConstraint.BackgroundImage -> "Background.texture(${Json.encodeToString(JsonElement.serializer(), JsonPrimitive(mode.path))})"
        }, null)
    }

    public override fun close() {
        // Posting the shutdown lets frames already queued on the handler be pushed before the
        // player closes.
        frameHandler.post { shutdown(this) }
    }

    public val capturerObserver: CapturerObserver = object : CapturerObserver {
        override fun onCapturerStarted(success: Boolean) {
            frameHandler.post {
                outputObserver.onCapturerStarted(success)
                player.play()
            }
        }

        override fun onCapturerStopped() {
            frameHandler.post {
                outputObserver.onCapturerStopped()
                player.pause()
            }
        }

        // Converts the frame for the SDK and posts it to the frameHandler thread.
        override fun onFrameCaptured(frame: VideoFrame) {
            // Maps degrees to an enum index. For example, 270 gives 3 and 450 gives 5 % 4 = 1.
            val rotation = CameraOrientation.values()[frame.rotation / 90 % 4]

            val orientation = FullImageData.Orientation(rotation, false, 0)

            // The converted buffer is released in finally, even when building the SDK frame
            // throws.
            val i420Buffer = frame.buffer.toI420()
            val sdkFrame: FrameData
            try {
                val fullImageData =
                    FullImageData(
                        Size(i420Buffer.width, i420Buffer.height),
                        i420Buffer.dataY,
                        i420Buffer.dataU,
                        i420Buffer.dataV,
                        i420Buffer.strideY,
                        i420Buffer.strideU,
                        i420Buffer.strideV,
                        1,
                        1,
                        1,
                        orientation
                    )
                sdkFrame = FrameData.create()
                sdkFrame.addFullImg(fullImageData)
            } finally {
                i420Buffer.release()
            }

            // The push runs on the handler thread and keeps the capturer's original timestamp.
            frameHandler.post {
                streamInput.push(sdkFrame, frame.timestampNs)
            }
        }
    }
}
