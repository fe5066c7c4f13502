package co.torvavel.callclient

import co.torvavel.context.CallClientSharedContext
import co.torvavel.model.customtrack.CustomVideoSource
import co.torvavel.webrtc.VideoSource
import java.util.UUID

/**
 * A custom video source and the video source its frames go to, from which the track is made.
 */
internal class CustomVideoTrackHolder(trackId: UUID, val source: CustomVideoSource) {
    val videoSource: VideoSource = CallClientSharedContext.peerConnectionFactory!!.createVideoSource(false)

    init {
        source.internalInit(trackId, videoSource.capturerObserver)
    }
}
