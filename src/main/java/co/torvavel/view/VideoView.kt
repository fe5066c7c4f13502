/*
 * Renders a call's video track inside a FrameLayout. A renderer is built, configured and added on
 * attach, then released and removed on detach. NativeTrackManager holds the track and calls back
 * through its listener to add or remove the current renderer as that track's sink. Mirror and
 * scale mode live in fields, so a renderer created on a later attach starts with the latest
 * values.
 */
package co.torvavel.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import co.torvavel.callclient.setMirrorSuspendLambda
import co.torvavel.model.MediaStreamTrack
import co.torvavel.model.MediaTrackSink
import co.torvavel.util.EglUtils
import co.torvavel.util.NativeTrackManager
import co.torvavel.util.StatsSurfaceViewRenderer
import co.torvavel.webrtc.RendererCommon
import co.torvavel.webrtc.VideoTrack
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * Shows the video of one track. Its renderer exists while the view is attached to a window, and
 * the track is taken from the call for as long.
 */
class VideoView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs), MediaTrackSink {
    enum class VideoScaleMode(internal val rendererScaleType: RendererCommon.ScalingType) {
        FILL(RendererCommon.ScalingType.SCALE_ASPECT_FILL),
        FIT(RendererCommon.ScalingType.SCALE_ASPECT_FIT),
    }

    internal var renderer: StatsSurfaceViewRenderer? = null
        private set

    private var mirror = false

    private val scope = MainScope()

    var videoScaleMode = VideoScaleMode.FILL
        set(value) {
            field = value
            // The new mode is stored for the next renderer and handed to ScaleModeUpdater for the
            // view as it is now.
            ScaleModeUpdater(this, value).update()
        }

    private val trackManager = NativeTrackManager(context.applicationContext, object : NativeTrackManager.Listener {
        // True only between attach and detach, while a renderer exists.
        override fun isRendererActive() = renderer != null

        override fun onTrackAcquired(track: VideoTrack) {
            renderer?.let { track.addSink(it) }
        }

        override fun onTrackReleaseImminent(track: VideoTrack) {
            renderer?.let { track.removeSink(it) }
        }
    })

    override fun getTrack(): MediaStreamTrack? = trackManager.getTrack()

    override fun setTrack(value: MediaStreamTrack?) = trackManager.setTrack(value)

    /** Shows the video mirrored, as a front camera's own video usually is. */
    fun setMirrorHorizontally(mirror: Boolean) {
        // Stored so that the renderer created on the next attach starts with the same mirroring.
        this.mirror = mirror
        scope.launch(block = setMirrorSuspendLambda(mirror))
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        renderer = StatsSurfaceViewRenderer(context).also {
            it.init(EglUtils.eglBaseContextOrNull(), null)
            it.setMirror(mirror)
            it.setScalingType(videoScaleMode.rendererScaleType)
            addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER))
        }
        // Called after the renderer is set, so onTrackAcquired finds it and adds it as a sink.
        trackManager.acquireNativeTrack()
    }

    override fun onDetachedFromWindow() {
        // Called first, while renderer is still set, so onTrackReleaseImminent can remove it as a
        // sink before it is released.
        trackManager.releaseNativeTrack()
        renderer?.let {
            it.release()
            removeView(it)
        }
        renderer = null
        super.onDetachedFromWindow()
    }
}
