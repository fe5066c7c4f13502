/*
 * Holds optional video, audio, maximum-duration and layout settings for a stream as a serializable
 * value. A nested builder stores each value through a chainable setter that returns the same
 * builder, then build() creates the immutable settings.
 */
package co.torvavel.model.streaming

import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so a serialized form can leave any of them out.
 */
@Serializable
data class StreamingSettings(
    val video: StreamingVideoSettings? = null,
    val audio: StreamingAudioSettings? = null,
    val maxDuration: Int? = null,
    val layout: StreamingLayout? = null,
) {
    class Builder {
        private var video: StreamingVideoSettings? = null
        fun withVideo(value: StreamingVideoSettings): Builder {
            this.video = value
            return this
        }

        private var audio: StreamingAudioSettings? = null
        fun withAudio(value: StreamingAudioSettings): Builder {
            this.audio = value
            return this
        }

        private var layout: StreamingLayout? = null
        fun withLayout(value: StreamingLayout): Builder {
            this.layout = value
            return this
        }

        /**
         * Any value that was never set stays null, and because the builder is not reset, repeated
         * calls return equal instances.
         */
        fun build(): StreamingSettings {
            return StreamingSettings(
                video = this.video,
                audio = this.audio,
                layout = this.layout,
            )
        }
    }
}
