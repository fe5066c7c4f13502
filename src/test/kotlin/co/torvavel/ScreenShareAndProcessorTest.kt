/*
 * Tests two camera and screen paths of CallClient in a joined room. The screen-share test checks
 * that screen capture needs a projection intent first, and that starting or stopping the share
 * updates both the input settings and the local participant's screen track. The processor test
 * checks that a background-blur update is refused with an error unless the client joined with the
 * owner token. It then feeds one frame into the client's video processor and waits until a sink on
 * the camera track receives it.
 */
package co.torvavel

import android.content.Intent
import co.torvavel.internal.camera.BanubaVideoProcessor
import co.torvavel.settings.CameraInputSettingsUpdate
import co.torvavel.settings.Enable
import co.torvavel.settings.InputSettingsUpdate
import co.torvavel.settings.ScreenVideoInputSettingsUpdate
import co.torvavel.settings.VideoMediaTrackSettingsUpdate
import co.torvavel.settings.VideoProcessor
import co.torvavel.webrtc.JavaI420Buffer
import co.torvavel.webrtc.VideoFrame
import co.torvavel.webrtc.VideoSink
import co.torvavel.webrtc.VideoTrack
import co.torvavel.context.CallClientSharedContext
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScreenShareAndProcessorTest {
    private val shareScreen = InputSettingsUpdate(screenVideo = ScreenVideoInputSettingsUpdate(Enable()))

    @Test
    fun screenShare() {
        val client = newClient()
        client.joinRoom("screen-share")
        // The projection intent is held on CallClient's companion, so it outlives any one client;
        // clearing it first makes sure no value from another test is in place.
        CallClient.screenShareProjectionIntent.set(null)
        // Without an intent the update throws at once instead of reporting through a callback, so
        // runCatching catches it rather than request.
        assertTrue(runCatching { client.updateInputs(shareScreen) }.exceptionOrNull() is RuntimeException)
        // An empty Intent is enough here for the screen video to be enabled.
        client.setScreenShareProjectionIntent(Intent())
        assertFalse(request { client.updateInputs(shareScreen, it) }.isError)
        assertTrue(client.inputs().screenVideo.isEnabled)
        assertNotNull(client.participants().local.media!!.screenVideo.track)

        // Stopping must clear both the input flag and the local screen track, not just one of
        // them.
        assertFalse(request { client.stopScreenShare(it) }.isError)
        assertFalse(client.inputs().screenVideo.isEnabled)
        assertNull(client.participants().local.media!!.screenVideo.track)
        client.release()
    }

    @Test
    fun videoProcessorTakesTheCameraFrames() {
        val blur = InputSettingsUpdate(camera = CameraInputSettingsUpdate(
            settings = VideoMediaTrackSettingsUpdate(processor = VideoProcessor.BackgroundBlur(0.5))))
        val guest = newClient()
        guest.joinRoom("processor")
        // The guest joined without a token. The refused update leaves the processor at None, so
        // none of the blur update was applied.
        assertEquals("Missing video processor token", request { guest.updateInputs(blur, it) }.error!!.msg)
        assertEquals(VideoProcessor.None, guest.inputs().camera.settings.processor)

        val client = newClient()
        // The same room joined with the "owner" token is allowed to set the processor.
        client.joinRoom("processor", token = "owner")
        assertFalse(request { client.updateInputs(blur, it) }.isError)
        assertEquals(VideoProcessor.BackgroundBlur(0.5), client.inputs().camera.settings.processor)

        // The camera's frames go through the processor to the camera track.
        val shown = CountDownLatch(1)
        val cameraTrack = client.participants().local.media!!.camera.track!!
        // The sink is attached to a VideoTrack rebuilt from the pointer the shared context retains
        // for the camera track's id, so it sees what is actually published on that track.
        VideoTrack(CallClientSharedContext.getRetainedTrackPointer(cameraTrack.id)!!).addSink(VideoSink { shown.countDown() })
        val processor = CallClient.videoProcessor as BanubaVideoProcessor
        // The observer is told that capture started before the first frame is pushed.
        processor.capturerObserver.onCapturerStarted(true)
        processor.capturerObserver.onFrameCaptured(VideoFrame(JavaI420Buffer.allocate(64, 48), 0, 1))
        // The wait is bounded so a frame that never arrives fails the test instead of hanging it.
        assertTrue(shown.await(5, TimeUnit.SECONDS))
        client.release()
        guest.release()
    }
}
