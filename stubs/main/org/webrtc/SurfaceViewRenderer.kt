/*
 * Stand-in of WebRTC (org.webrtc), whose native library is built for Android devices and does not
 * load here: the view that shows a video track. It draws the last frame it was given, fitted or
 * filled by its scaling type and flipped when mirrored, and hands a frame listener one copy of the
 * next frame at the listener's scale.
 */
package org.webrtc

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.RectF
import android.view.SurfaceView
import java.util.concurrent.CopyOnWriteArrayList

object RendererCommon {
    enum class ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED }

    interface RendererEvents
}

class EglRenderer {
    fun interface FrameListener {
        fun onFrame(frame: Bitmap)
    }
}

open class SurfaceViewRenderer(context: Context) : SurfaceView(context), VideoSink {
    private val listeners = CopyOnWriteArrayList<Pair<EglRenderer.FrameListener, Float>>()
    private var scalingType = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED
    private var mirror = false
    @Volatile private var frame: VideoFrame? = null

    init {
        setWillNotDraw(false)
    }

    fun init(sharedContext: EglBase.Context?, rendererEvents: RendererCommon.RendererEvents?) {}

    fun setEnableHardwareScaler(enabled: Boolean) {}

    fun setScalingType(scalingType: RendererCommon.ScalingType) {
        this.scalingType = scalingType
        postInvalidate()
    }

    fun setMirror(mirror: Boolean) {
        this.mirror = mirror
        postInvalidate()
    }

    fun addFrameListener(listener: EglRenderer.FrameListener, scale: Float) {
        listeners += listener to scale
    }

    fun removeFrameListener(listener: EglRenderer.FrameListener) {
        listeners.removeAll { it.first == listener }
    }

    fun release() {
        frame = null
        listeners.clear()
        postInvalidate()
    }

    override fun onFrame(frame: VideoFrame) {
        this.frame = frame
        listeners.forEach { entry ->
            val (listener, scale) = entry
            if (listeners.remove(entry)) listener.onFrame(Bitmap.createScaledBitmap(bitmap(frame), (frame.width * scale).toInt().coerceAtLeast(1), (frame.height * scale).toInt().coerceAtLeast(1), true))
        }
        postInvalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val frame = frame ?: return
        val fit = minOf(width.toFloat() / frame.width, height.toFloat() / frame.height)
        val fill = maxOf(width.toFloat() / frame.width, height.toFloat() / frame.height)
        val scale = if (scalingType == RendererCommon.ScalingType.SCALE_ASPECT_FILL) fill else fit
        val left = (width - frame.width * scale) / 2
        val top = (height - frame.height * scale) / 2
        canvas.save()
        if (mirror) canvas.scale(-1f, 1f, width / 2f, height / 2f)
        canvas.drawBitmap(bitmap(frame), null, RectF(left, top, width - left, height - top), null)
        canvas.restore()
    }

    private fun bitmap(frame: VideoFrame) = Bitmap.createBitmap(frame.pixels, frame.width, frame.height, Bitmap.Config.ARGB_8888)
}
