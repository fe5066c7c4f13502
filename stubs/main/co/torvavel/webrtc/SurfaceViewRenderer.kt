/*
 * Stand-in of the media engine (co.torvavel.webrtc): the view that shows a video track. There is
 * no GPU here, so it draws no pixels; it keeps the size of the frames it is given, sizes itself to
 * them by its scaling type, and shows mirroring by flipping the view.
 */
package co.torvavel.webrtc

import android.content.Context
import android.view.SurfaceView
import android.view.View

object RendererCommon {
    enum class ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED }

    interface RendererEvents
}

open class SurfaceViewRenderer(context: Context) : SurfaceView(context), VideoSink {
    private var scalingType = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED

    @Volatile
    private var frameWidth = 0

    @Volatile
    private var frameHeight = 0

    fun init(sharedContext: EglBase.Context?, rendererEvents: RendererCommon.RendererEvents?) {}

    fun release() {
        frameWidth = 0
        frameHeight = 0
    }

    fun setMirror(mirror: Boolean) {
        scaleX = if (mirror) -1f else 1f
    }

    fun setScalingType(scalingType: RendererCommon.ScalingType) {
        this.scalingType = scalingType
        requestLayout()
    }

    override fun onFrame(frame: VideoFrame) {
        if (frame.rotatedWidth != frameWidth || frame.rotatedHeight != frameHeight) {
            frameWidth = frame.rotatedWidth
            frameHeight = frame.rotatedHeight
            post { requestLayout() }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = View.getDefaultSize(Int.MAX_VALUE, widthMeasureSpec)
        val height = View.getDefaultSize(Int.MAX_VALUE, heightMeasureSpec)
        if (frameWidth == 0 || frameHeight == 0 || scalingType == RendererCommon.ScalingType.SCALE_ASPECT_FILL) {
            setMeasuredDimension(width, height)
            return
        }
        // Fit: the largest size of the frame's aspect ratio that fits the given space.
        val scale = minOf(width.toFloat() / frameWidth, height.toFloat() / frameHeight)
        setMeasuredDimension((frameWidth * scale).toInt(), (frameHeight * scale).toInt())
    }
}
