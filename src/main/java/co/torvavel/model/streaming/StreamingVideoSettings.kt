/*
 * Holds optional video output settings as a serializable value, built either directly or through a
 * chaining builder whose unset fields stay null.
 */
package co.torvavel.model.streaming

import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so decoded input may omit any of them.
 */
@Serializable
data class StreamingVideoSettings(
    val width: Int? = null,
    val height: Int? = null,
    val fps: Int? = null,
    val backgroundColor: String? = null,
    val bitrate: Int? = null
) {
    class Builder {
        private var width: Int? = null
        private var height: Int? = null
        private var fps: Int? = null
        private var backgroundColor: String? = null
        private var bitrate: Int? = null

        /**
         * Each setter returns this same builder, so calls can chain in any order.
         */
        fun withWidth(value: Int) = apply { this.width = value }
        fun withHeight(value: Int) = apply { this.height = value }
        fun withFps(value: Int) = apply { this.fps = value }
        fun withBackgroundColor(value: String) = apply { this.backgroundColor = value }
        fun withBitrate(value: Int) = apply { this.bitrate = value }

        /**
         * Each call makes a new settings object from the current values, passed in constructor
         * order.
         */
        fun build() = StreamingVideoSettings(
            width,
            height,
            fps,
            backgroundColor,
            bitrate
        )
    }
}
