/*
 * Holds a serializable set of optional video send settings, each wrapped in Update, with every
 * field defaulting to null. The class itself implements Update, so an instance can be nested where
 * such an Update is taken. Builder collects values one at a time, and build() copies them into a
 * new instance.
 */
package co.torvavel.settings

import kotlinx.serialization.Serializable

@Serializable
data class VideoSendSettingsUpdate(
    val maxQuality: Update<VideoMaxQualityUpdate>? = null,
    val encodings: Update<VideoEncodingsSettingsUpdate>? = null,
    val preferredCodec: Update<CodecNameUpdate>? = null,
    val allowAdaptiveLayers: Update<StateBoolean>? = null,
    val startBitrate: Update<BitRate>? = null,
    val adaptiveLayerMaxBitrate: Update<BitRate>? = null,
) : Update<VideoSendSettingsUpdate> {

    /**
     * Each with-method overwrites its one field and returns this builder through apply, so calls
     * chain; a field set twice keeps the last value, and a field never set stays null.
     */
    class Builder {
        private var maxQuality: Update<VideoMaxQualityUpdate>? = null
        private var encodings: Update<VideoEncodingsSettingsUpdate>? = null
        private var preferredCodec: Update<CodecNameUpdate>? = null
        private var allowAdaptiveLayers: Update<StateBoolean>? = null
        private var startBitrate: Update<BitRate>? = null
        private var adaptiveLayerMaxBitrate: Update<BitRate>? = null

        fun withMaxQuality(value: Update<VideoMaxQualityUpdate>) =
            apply { this.maxQuality = value }

        fun withEncodings(value: Update<VideoEncodingsSettingsUpdate>) =
            apply { this.encodings = value }

        fun withPreferredCodec(value: Update<CodecNameUpdate>) =
            apply { this.preferredCodec = value }

        fun withAllowAdaptiveLayers(value: Update<StateBoolean>) =
            apply { this.allowAdaptiveLayers = value }

        fun withStartBitrate(value: Update<BitRate>) =
            apply { this.startBitrate = value }

        fun withAdaptiveLayerMaxBitrate(value: Update<BitRate>) =
            apply { this.adaptiveLayerMaxBitrate = value }

        /**
         * Reads the fields at call time, so the builder can keep changing and build again.
         */
        fun build() = VideoSendSettingsUpdate(
            maxQuality = maxQuality,
            encodings = encodings,
            preferredCodec = preferredCodec,
            allowAdaptiveLayers = allowAdaptiveLayers,
            startBitrate = startBitrate,
            adaptiveLayerMaxBitrate = adaptiveLayerMaxBitrate,
        )
    }
}
