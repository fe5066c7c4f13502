/*
 * Stand-in of the media engine (co.torvavel.webrtc): sources, tracks and streams as thin handles
 * on the objects of NativeMedia.
 */
package co.torvavel.webrtc

fun interface VideoSink {
    fun onFrame(frame: VideoFrame)
}

interface CapturerObserver {
    fun onCapturerStarted(success: Boolean)

    fun onCapturerStopped()

    fun onFrameCaptured(frame: VideoFrame)
}

open class MediaSource internal constructor(internal val nativeSource: Long) {
    fun dispose() = NativeMedia.remove(nativeSource)
}

class AudioSource(nativeSource: Long) : MediaSource(nativeSource)

class VideoSource internal constructor(nativeSource: Long) : MediaSource(nativeSource) {
    /**
     * Frames go straight to the sinks of every track made from this source, on the capturer's
     * thread, and the start and stop calls do nothing; the engine's observer hands frames to its
     * native source, which can adapt them, and marks the source live or ended.
     */
    val capturerObserver: CapturerObserver = object : CapturerObserver {
        override fun onCapturerStarted(success: Boolean) {}

        override fun onCapturerStopped() {}

        override fun onFrameCaptured(frame: VideoFrame) {
            (NativeMedia[nativeSource] as? NativeVideoSource)?.tracks?.forEach { track ->
                track.sinks.forEach { it.onFrame(frame) }
            }
        }
    }
}

open class MediaStreamTrack internal constructor(internal val nativeTrack: Long) {
    fun id(): String = when (val track = NativeMedia[nativeTrack]) {
        is NativeVideoTrack -> track.id
        is NativeAudioTrack -> track.id
        else -> throw IllegalStateException("MediaStreamTrack has been disposed.")
    }

    fun dispose() = NativeMedia.remove(nativeTrack)
}

class VideoTrack(nativeTrack: Long) : MediaStreamTrack(nativeTrack) {
    fun addSink(sink: VideoSink) {
        (NativeMedia[nativeTrack] as? NativeVideoTrack)?.sinks?.addIfAbsent(sink)
    }

    fun removeSink(sink: VideoSink) {
        (NativeMedia[nativeTrack] as? NativeVideoTrack)?.sinks?.remove(sink)
    }
}

class AudioTrack(nativeTrack: Long) : MediaStreamTrack(nativeTrack)

/**
 * The stream of a peer connection, by its id: tracks added here are what the call sends.
 */
class MediaStream(private val nativeStream: Long) {
    fun addTrack(track: VideoTrack): Boolean = NativeMedia.stream(nativeStream).add(track.nativeTrack)

    fun addTrack(track: AudioTrack): Boolean = NativeMedia.stream(nativeStream).add(track.nativeTrack)
}
