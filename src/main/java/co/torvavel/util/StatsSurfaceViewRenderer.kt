/*
 * A SurfaceViewRenderer that reports frame details for every frame and an FPS figure roughly every
 * five seconds to registered listeners. Listener changes and notifications all go through
 * MainThreadUtil.postOrRun. The FPS window starts at the first rendered frame.
 */
package co.torvavel.util

import android.content.Context
import android.os.SystemClock

import co.torvavel.beta.VideoFrameDetails
import co.torvavel.beta.VideoTrackPeriodicStats
import co.torvavel.beta.VideoTrackStatsListener
import co.torvavel.webrtc.SurfaceViewRenderer
import co.torvavel.webrtc.VideoFrame

import java.util.ArrayList

class StatsSurfaceViewRenderer(context: Context) : SurfaceViewRenderer(context) {

    private val listeners = ArrayList<VideoTrackStatsListener>()
    /**
     * Start of the current FPS window; null until the first frame arrives.
     */
    private var lastFrameTimeNs: Long? = null
    private var frameCount: Int = 0

    fun addVideoTrackStatsListener(listener: VideoTrackStatsListener) {
        MainThreadUtil.postOrRun {
            listeners.add(listener)
        }
    }

    fun removeVideoTrackStatsListener(listener: VideoTrackStatsListener) {
        MainThreadUtil.postOrRun {
            this.listeners.remove(listener)
        }
    }

    override fun onFrame(frame: VideoFrame) {
        super.onFrame(frame)

        val frameDetails =
            VideoFrameDetails(
                frame.rotatedWidth,
                frame.rotatedHeight,
                frame.timestampNs,
            )

        val nowNs = SystemClock.elapsedRealtimeNanos()

        // The first frame opens the window, so its diff is zero and no stats are produced.
        if (lastFrameTimeNs == null) {
            lastFrameTimeNs = nowNs
        }

        val diffTimeNs = nowNs - lastFrameTimeNs!!

        val periodicStats =
            if (diffTimeNs > 5000000000L) {
                val fps = frameCount / (diffTimeNs.toDouble() / 1_000_000_000)

                lastFrameTimeNs = nowNs
                frameCount = 0

                VideoTrackPeriodicStats(
                    fps.toFloat(),
                    frame.rotatedWidth,
                    frame.rotatedHeight,
                )
            } else {
                null
            }

        // Incremented after any reset, so the frame that closes a window counts toward the next
        // one.
        frameCount++

        MainThreadUtil.postOrRun {
            listeners.forEach { listener ->
                listener.onVideoTrackFrameDecoded(frameDetails)

                // Periodic stats, when present, go to every listener right after that listener's
                // frame-details callback.
                periodicStats?.also {
                    listener.onVideoTrackPeriodicStats(it)
                }
            }
        }
    }

    companion object
}
