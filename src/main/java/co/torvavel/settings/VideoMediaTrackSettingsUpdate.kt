/*
 * Holds a partial change to a video track's settings, one optional update per setting, where null
 * leaves that setting out of the change. Callers either construct it directly or chain Builder
 * setters and then call build(). Because it is itself an Update, it can be nested inside other
 * updates and serialized.
 */
package co.torvavel.settings

import kotlinx.serialization.Serializable

@Serializable
data class VideoMediaTrackSettingsUpdate(
    val deviceId: Update<Device?>? = null,
    val width: Update<Width>? = null,
    val height: Update<Height>? = null,
    val frameRate: Update<FrameRate>? = null,
    val facingMode: Update<out FacingModeUpdate?>? = null,
    val torch: Update<Torch>? = null,
    val zoom: Update<ZoomRatio>? = null,
    val processor: Update<out VideoProcessor?>? = null,
) : Update<VideoMediaTrackSettingsUpdate> {
    /**
     * Each setter returns the same Builder so calls can be chained, and calling a setter again
     * keeps only its last value.
     */
    class Builder {
        private var deviceId: Update<Device?>? = null
        private var width: Update<Width>? = null
        private var height: Update<Height>? = null
        private var frameRate: Update<FrameRate>? = null
        private var facingMode: Update<out FacingModeUpdate?>? = null
        /**
         * Torch, zoom and processor are stored as plain values, not wrapped updates, and build()
         * passes them where Update types are expected.
         */
        private var torch: Torch? = null
        private var zoom: ZoomRatio? = null
        private var processor: VideoProcessor? = null

        fun withDeviceId(value: Update<Device?>): Builder = apply { this.deviceId = value }
        fun withWidth(value: Update<Width>): Builder = apply { this.width = value }
        fun withHeight(value: Update<Height>): Builder = apply { this.height = value }
        fun withFrameRate(value: Update<FrameRate>): Builder = apply { this.frameRate = value }
        fun withFacingMode(value: Update<out FacingModeUpdate?>): Builder = apply { this.facingMode = value }
        fun withTorch(value: Boolean): Builder = apply { this.torch = Torch(value) }
        fun withZoom(value: Double): Builder = apply { this.zoom = ZoomRatio(value) }
        fun withProcessor(value: VideoProcessor): Builder = apply { this.processor = value }
        /**
         * Fields are passed by position, so this call must follow the constructor's parameter
         * order, and any setter never called leaves its field null.
         */
        fun build(): VideoMediaTrackSettingsUpdate =
            VideoMediaTrackSettingsUpdate(deviceId, width, height, frameRate, facingMode, torch, zoom, processor)
    }
}
