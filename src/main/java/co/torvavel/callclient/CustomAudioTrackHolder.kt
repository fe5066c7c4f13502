package co.torvavel.callclient

import co.torvavel.CustomAudioFrameSender
import co.torvavel.context.CallClientSharedContext
import co.torvavel.model.customtrack.CustomAudioSource
import co.torvavel.webrtc.AudioSource
import co.torvavel.webrtc.AudioTrack
import java.util.UUID

/**
 * A custom audio source, attached to a native audio source that its frames are written to while
 * the track is there.
 */
internal class CustomAudioTrackHolder(trackId: UUID, private val source: CustomAudioSource) {
    val lock = Any()

    private val sourceHandle = CallClientSharedContext.createCustomAudioSource()

    val audioSource = AudioSource(sourceHandle)

    var track: AudioTrack? =
        CallClientSharedContext.peerConnectionFactory!!.createAudioTrack(trackId.toString(), audioSource)

    init {
        source.attachFrameConsumer(CustomAudioFrameSender(this, sourceHandle))
    }

    fun release() {
        source.detachFrameConsumer()
        synchronized(lock) {
            track?.dispose()
            track = null
        }
        audioSource.dispose()
    }
}
