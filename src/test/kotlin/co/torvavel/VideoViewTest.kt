/*
 * Checks that a VideoView shows one client's custom video track as the other client receives it.
 * Frames are pushed by the test through the observer the track gives its source. A stats listener
 * on the view's renderer records each decoded frame's details. The test then checks horizontal
 * mirroring through the renderer's scaleX and FIT scaling through a measure pass. Finally it
 * checks that clearing the view's track stops frames from reaching the listener.
 */
package co.torvavel

import android.app.Activity
import android.view.View.MeasureSpec
import co.torvavel.beta.VideoFrameDetails
import co.torvavel.beta.VideoTrackPeriodicStats
import co.torvavel.beta.VideoTrackStatsListener
import co.torvavel.model.customtrack.CustomTrackName
import co.torvavel.model.customtrack.CustomVideoSource
import co.torvavel.settings.CustomVideoTrackPublishingSettingsUpdate
import co.torvavel.settings.PublishingSettingsUpdate
import co.torvavel.view.VideoView
import co.torvavel.webrtc.CapturerObserver
import co.torvavel.webrtc.JavaI420Buffer
import co.torvavel.webrtc.VideoFrame
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VideoViewTest {
    /** A source whose frames the test makes. */
    private class Frames : CustomVideoSource() {
        /**
         * Set when the source is attached to a track and cleared on release, so send only works
         * between those two calls.
         */
        var observer: CapturerObserver? = null
        override fun internalInit(trackId: UUID, observer: CapturerObserver) { this.observer = observer }
        override fun internalRelease() { observer = null }
        /**
         * The last argument, 7, comes back as the third field of the VideoFrameDetails the
         * listener records.
         */
        fun send(width: Int, height: Int) = observer!!.onFrameCaptured(VideoFrame(JavaI420Buffer.allocate(width, height), 0, 7))
    }

    @Test
    fun showsATrackMirroredAndScaled() {
        val sender = newClient()
        val viewer = newClient()
        sender.joinRoom("video-view")
        viewer.joinRoom("video-view")
        val frames = Frames()
        val name = CustomTrackName("board")
        assertFalse(request { sender.addCustomVideoTrack(name, frames, it) }.isError)
        // The camera is turned off so that the custom track is the video being published.
        sender.setIsPublishing(camera = false)
        sender.updatePublishing(PublishingSettingsUpdate.Builder()
            .withCustomVideo(name, CustomVideoTrackPublishingSettingsUpdate.Builder().withPublishing(true).build()).build())
        // Lets the queued publishing work run before the viewer looks up the sender's track.
        idle()

        val view = VideoView(Robolectric.buildActivity(Activity::class.java).setup().get())
        (view.context as Activity).setContentView(view)
        val shown = mutableListOf<VideoFrameDetails>()
        view.renderer!!.addVideoTrackStatsListener(object : VideoTrackStatsListener {
            override fun onVideoTrackFrameDecoded(details: VideoFrameDetails) { shown += details }
            override fun onVideoTrackPeriodicStats(stats: VideoTrackPeriodicStats) {}
        })
        // The track is taken from the viewer's copy of the sender, so frames pass from sender to
        // viewer before reaching the view.
        view.setTrack(viewer.participants().all.getValue(sender.localId).media!!.customVideo.getValue(name).track)
        frames.send(640, 480)
        idle()
        assertEquals(listOf(VideoFrameDetails(640, 480, 7)), shown)

        view.setMirrorHorizontally(true)
        view.videoScaleMode = VideoView.VideoScaleMode.FIT
        idle()
        val renderer = view.renderer!!
        // Horizontal mirroring is applied as a negative scaleX on the renderer.
        assertEquals(-1f, renderer.scaleX)
        renderer.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY))
        // FIT keeps the 640x480 aspect ratio inside a 1000x1000 box: the width stays 1000, and the
        // height is 1000 × 480 / 640 = 750.
        assertEquals(1000 to 750, renderer.measuredWidth to renderer.measuredHeight)

        view.setTrack(null)
        frames.send(640, 480)
        idle()
        // After setTrack(null) the second frame is sent but not rendered, so the list still holds
        // only the first frame.
        assertEquals(1, shown.size)
        sender.release()
        viewer.release()
    }
}
