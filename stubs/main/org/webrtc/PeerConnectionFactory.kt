/*
 * Stand-in of WebRTC (org.webrtc), whose native library is built for Android devices and does not
 * load here: the factory of sources, tracks and peer connections, and the EGL context and codec
 * factories it is built with. There is no GPU or codec here, so those hold nothing. Frames given
 * to a video source reach the sinks of its tracks.
 */
package org.webrtc

import android.content.Context
import java.util.concurrent.CopyOnWriteArrayList

interface EglBase {
    interface Context

    val eglBaseContext: Context

    fun release()

    companion object {
        @JvmStatic
        fun create(): EglBase = object : EglBase {
            override val eglBaseContext = object : Context {}

            override fun release() {}
        }
    }
}

interface VideoEncoderFactory
interface VideoDecoderFactory

class DefaultVideoEncoderFactory(eglContext: EglBase.Context?, enableIntelVp8Encoder: Boolean, enableH264HighProfile: Boolean) : VideoEncoderFactory
class DefaultVideoDecoderFactory(eglContext: EglBase.Context?) : VideoDecoderFactory

fun interface VideoSink {
    fun onFrame(frame: VideoFrame)
}

interface CapturerObserver {
    fun onCapturerStarted(success: Boolean)
    fun onCapturerStopped()
    fun onFrameCaptured(frame: VideoFrame)
}

abstract class MediaStreamTrack internal constructor(private val id: String, private val kind: String) {
    @Volatile private var enabled = true

    fun id() = id

    fun kind() = kind

    fun enabled() = enabled

    fun setEnabled(enable: Boolean): Boolean {
        enabled = enable
        return true
    }

    open fun dispose() {}
}

class VideoSource internal constructor() {
    internal val tracks = CopyOnWriteArrayList<VideoTrack>()

    val capturerObserver: CapturerObserver = object : CapturerObserver {
        override fun onCapturerStarted(success: Boolean) {}

        override fun onCapturerStopped() {}

        override fun onFrameCaptured(frame: VideoFrame) = tracks.forEach { it.deliver(frame) }
    }

    fun dispose() = tracks.clear()
}

class AudioSource internal constructor() {
    fun dispose() {}
}

class VideoTrack internal constructor(id: String, private val source: VideoSource) : MediaStreamTrack(id, "video") {
    private val sinks = CopyOnWriteArrayList<VideoSink>()

    fun addSink(sink: VideoSink) {
        sinks.addIfAbsent(sink)
    }

    fun removeSink(sink: VideoSink) {
        sinks.remove(sink)
    }

    /** A disabled track sends no frames. */
    internal fun deliver(frame: VideoFrame) {
        if (enabled()) sinks.forEach { it.onFrame(frame) }
    }

    override fun dispose() {
        source.tracks.remove(this)
        sinks.clear()
    }
}

class AudioTrack internal constructor(id: String) : MediaStreamTrack(id, "audio")

class PeerConnectionFactory private constructor() {
    class InitializationOptions private constructor() {
        class Builder internal constructor() {
            fun createInitializationOptions() = InitializationOptions()
        }

        companion object {
            @JvmStatic
            fun builder(applicationContext: Context) = Builder()
        }
    }

    class Builder internal constructor() {
        fun setVideoEncoderFactory(factory: VideoEncoderFactory) = this

        fun setVideoDecoderFactory(factory: VideoDecoderFactory) = this

        /**
         * This stub builds a factory even when initialize was never called, whereas the real
         * builder throws IllegalStateException in that case.
         */
        fun createPeerConnectionFactory() = PeerConnectionFactory()
    }

    fun createVideoSource(isScreencast: Boolean) = VideoSource()

    fun createAudioSource(constraints: MediaConstraints) = AudioSource()

    fun createVideoTrack(id: String, source: VideoSource?) = VideoTrack(id, source!!).also { source.tracks += it }

    fun createAudioTrack(id: String, source: AudioSource?) = AudioTrack(id)

    /**
     * This stub ignores the configuration and its ICE servers and never returns null, unlike the
     * real factory, which returns null when the native connection cannot be created.
     */
    fun createPeerConnection(configuration: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection? =
        PeerConnection(observer)

    fun dispose() {}

    companion object {
        @JvmStatic
        fun initialize(options: InitializationOptions) {}

        @JvmStatic
        fun builder() = Builder()
    }
}
