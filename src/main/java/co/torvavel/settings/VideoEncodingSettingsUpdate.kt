/*
 * Describes a partial change to video encoding settings: each field is null unless set, and
 * otherwise holds an Update of a bitrate, framerate or scale, serialized through UpdateSerializer.
 * The class is itself an Update of its own type.
 */
package co.torvavel.settings

import co.torvavel.util.UpdateSerializer
import kotlinx.serialization.Serializable

@Serializable
data class VideoEncodingSettingsUpdate(
    @Serializable(with = UpdateSerializer::class)
    val maxBitrate: Update<BitRate>? = null,
    @Serializable(with = UpdateSerializer::class)
    val maxFramerate: Update<FrameRate>? = null,
    @Serializable(with = UpdateSerializer::class)
    val scaleResolutionDownBy: Update<Scale>? = null
) : Update<VideoEncodingSettingsUpdate> {
    class Builder {
        private var maxBitrate: Update<BitRate>? = null
        private var maxFramerate: Update<FrameRate>? = null
        private var scaleResolutionDownBy: Update<Scale>? = null
        /**
         * Each with-method returns this Builder, so calls chain; calling one twice keeps the last
         * value.
         */
        fun withMaxBitrate(value: Update<BitRate>) = apply { maxBitrate = value }
        fun withMaxFramerate(value: Update<FrameRate>) = apply { maxFramerate = value }
        fun withScaleResolutionDownBy(value: Update<Scale>) = apply { scaleResolutionDownBy = value }
        /**
         * Fields that were never set stay null in the built instance.
         */
        fun build() = VideoEncodingSettingsUpdate(maxBitrate, maxFramerate, scaleResolutionDownBy)
    }
}
