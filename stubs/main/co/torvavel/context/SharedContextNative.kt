/*
 * Stand-in of the native call core (its JNI library can't be had): the native calls of
 * CallClientSharedContext, on the stand-in media engine's objects.
 */
package co.torvavel.context

import co.torvavel.updateActiveSpeakers
import co.torvavel.webrtc.AudioSource
import co.torvavel.webrtc.NativeAudioSource
import co.torvavel.webrtc.NativeAudioTrack
import co.torvavel.webrtc.NativeMedia
import co.torvavel.webrtc.NativeVideoSource
import co.torvavel.webrtc.NativeVideoTrack
import co.torvavel.webrtc.VideoSource
import java.util.UUID
import kotlin.math.sqrt

internal fun nativeCreateAudioSource(): Long = NativeMedia.add(NativeAudioSource())

internal fun nativeCreateAudioTrack(audioSource: AudioSource): Long =
    NativeMedia.add(NativeAudioTrack(UUID.randomUUID().toString(), NativeMedia[audioSource.nativeSource] as NativeAudioSource))

internal fun nativeCreateVideoTrack(videoSource: VideoSource): Long {
    val source = NativeMedia[videoSource.nativeSource] as NativeVideoSource
    val track = NativeVideoTrack(UUID.randomUUID().toString(), source)
    source.tracks.add(track)
    return NativeMedia.add(track)
}

/** Takes the frames of a custom audio source; what is measured of them is their level. */
internal fun nativeWriteAudioFrames(
    sourceHandle: Long,
    frame: ShortArray,
    start: Int,
    lenShorts: Int,
    bitsPerSample: Int,
    sampleRateHz: Int,
    channelCount: Int,
) {
    val source = NativeMedia[sourceHandle] as? NativeAudioSource ?: return
    var sum = 0.0
    for (i in start until start + lenShorts) sum += frame[i].toDouble() * frame[i]
    source.level = if (lenShorts == 0) 0f else (sqrt(sum / lenShorts) / Short.MAX_VALUE).toFloat()
    updateActiveSpeakers()
}

/** The pointer of a track by its id, or 0; the engine's tracks stay until disposed. */
internal fun nativeRetainTrack(trackId: String): Long = NativeMedia.pointerOf(trackId) ?: 0

internal fun nativeReleaseTrack(pointer: Long) {}
