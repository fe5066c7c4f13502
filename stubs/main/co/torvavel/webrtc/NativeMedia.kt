/*
 * Stand-in of the media engine's native side (co.torvavel.webrtc loads a native library that does
 * not run here): the sources, tracks and streams behind the Java-side pointers. Frames given to a
 * source reach the sinks of every track made from it; nothing is encoded or sent.
 */
package co.torvavel.webrtc

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong

internal class NativeVideoSource(val isScreencast: Boolean) {
    val tracks = CopyOnWriteArrayList<NativeVideoTrack>()
}

internal class NativeVideoTrack(val id: String, val source: NativeVideoSource) {
    val sinks = CopyOnWriteArrayList<VideoSink>()
}

internal class NativeAudioSource {
    /** Level, 0 to 1, of the samples last written to this source. */
    @Volatile
    var level = 0f
}

internal class NativeAudioTrack(val id: String, val source: NativeAudioSource)

internal object NativeMedia {
    private val nextPointer = AtomicLong(1)
    private val objects = ConcurrentHashMap<Long, Any>()
    private val streams = ConcurrentHashMap<Long, CopyOnWriteArrayList<Long>>()

    fun add(obj: Any): Long = nextPointer.getAndIncrement().also { objects[it] = obj }

    operator fun get(pointer: Long): Any? = objects[pointer]

    fun remove(pointer: Long) {
        when (val obj = objects.remove(pointer)) {
            is NativeVideoTrack -> obj.source.tracks.remove(obj)
        }
        streams.values.forEach { it.remove(pointer) }
    }

    /** The pointers of the tracks added to the stream of a peer connection. */
    fun stream(peerConnectionId: Long): MutableList<Long> =
        streams.getOrPut(peerConnectionId) { CopyOnWriteArrayList() }

    fun pointerOf(trackId: String): Long? = objects.entries.firstOrNull { (_, obj) ->
        (obj is NativeVideoTrack && obj.id == trackId) || (obj is NativeAudioTrack && obj.id == trackId)
    }?.key
}
