package co.torvavel.model.customtrack

import co.torvavel.webrtc.CapturerObserver
import java.util.UUID

/**
 * A source of frames for a custom video track. The client starts it with the observer of the
 * track's video source when the track is added, and releases it when the track goes.
 */
abstract class CustomVideoSource {
    internal abstract fun internalInit(trackId: UUID, observer: CapturerObserver)

    internal abstract fun internalRelease()
}
