/*
 * Stand-in of the media engine (co.torvavel.webrtc): the factory of sources and tracks, and the
 * codec factories it is built with. No codec runs here, so no encoder is ever made.
 */
package co.torvavel.webrtc

import android.content.Context

class PeerConnectionFactory private constructor(
    val videoEncoderFactory: VideoEncoderFactory?,
    val videoDecoderFactory: VideoDecoderFactory?,
) {
    class InitializationOptions private constructor(val applicationContext: Context) {
        class Builder internal constructor(private val applicationContext: Context) {
            fun createInitializationOptions() = InitializationOptions(applicationContext)
        }

        companion object {
            @JvmStatic
            fun builder(applicationContext: Context) = Builder(applicationContext)
        }
    }

    class Builder internal constructor() {
        private var encoderFactory: VideoEncoderFactory? = null
        private var decoderFactory: VideoDecoderFactory? = null

        fun setVideoEncoderFactory(factory: VideoEncoderFactory) = apply { encoderFactory = factory }

        fun setVideoDecoderFactory(factory: VideoDecoderFactory) = apply { decoderFactory = factory }

        fun createPeerConnectionFactory() = PeerConnectionFactory(encoderFactory, decoderFactory)
    }

    /**
     * alignTimestamps is ignored here, while the engine uses it to align the capture times of
     * frames.
     */
    fun createVideoSource(isScreencast: Boolean, alignTimestamps: Boolean = true): VideoSource =
        VideoSource(NativeMedia.add(NativeVideoSource(isScreencast)))

    fun createVideoTrack(id: String, source: VideoSource): VideoTrack {
        val nativeSource = NativeMedia[source.nativeSource] as NativeVideoSource
        val track = NativeVideoTrack(id, nativeSource)
        nativeSource.tracks.add(track)
        return VideoTrack(NativeMedia.add(track))
    }

    /**
     * The constraints are ignored here, while the engine applies them to its audio processing.
     */
    fun createAudioSource(constraints: MediaConstraints): AudioSource =
        AudioSource(NativeMedia.add(NativeAudioSource()))

    fun createAudioTrack(id: String, source: AudioSource): AudioTrack =
        AudioTrack(NativeMedia.add(NativeAudioTrack(id, NativeMedia[source.nativeSource] as NativeAudioSource)))

    /**
     * Does nothing here; in the engine it frees the native factory.
     */
    fun dispose() {}

    companion object {
        /**
         * Does nothing here; in the engine it loads and starts the native library.
         */
        @JvmStatic
        fun initialize(options: InitializationOptions) {}

        @JvmStatic
        fun builder() = Builder()
    }
}

class MediaConstraints

class VideoCodecInfo(val name: String)

interface VideoEncoder

interface VideoEncoderFactory {
    fun createEncoder(info: VideoCodecInfo?): VideoEncoder?
}

interface VideoDecoderFactory

open class DefaultVideoEncoderFactory(
    eglContext: EglBase.Context?,
    enableIntelVp8Encoder: Boolean,
    enableH264HighProfile: Boolean,
) : VideoEncoderFactory {
    override fun createEncoder(info: VideoCodecInfo?): VideoEncoder? = null
}

class SoftwareVideoEncoderFactory : VideoEncoderFactory {
    override fun createEncoder(info: VideoCodecInfo?): VideoEncoder? = null
}

class DefaultVideoDecoderFactory(eglContext: EglBase.Context?) : VideoDecoderFactory
