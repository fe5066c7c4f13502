package co.torvavel.util

import android.content.Context
import android.util.Log
import co.torvavel.context.CallClientSharedContext
import co.torvavel.model.MediaStreamTrack
import co.torvavel.model.MediaTrackSink
import co.torvavel.webrtc.VideoTrack

/**
 * Manages the native webrtc video track backing the current [MediaStreamTrack],
 * acquiring it while the renderer is active and releasing it along with the
 * shared call client resources.
 *
 * @param appContext The local application context.
 * @param listener Trigger when a lifecycle event occurs.
 */
internal class NativeTrackManager(
    private val appContext: Context,
    private val listener: Listener,
) : MediaTrackSink, CallClientSharedContext.Client {

    private var track: MediaStreamTrack? = null

    private var nativeTrack: NativeTrack? = null

    /**
     * Keeps the raw pointer next to its VideoTrack wrapper, because the pointer is what
     * releaseTrackPointer frees.
     */
    data class NativeTrack(
        /** The pointer to the webrtc track */
        val ptr: Long,
        /** The native webrtc track */
        val webrtcTrack: VideoTrack,
    )

    /**
     * Returns the current video track.
     */
    override fun getTrack(): MediaStreamTrack? = track

    /**
     * Sets the underlying video track that is being rendered. This also performs
     * the logic to setup the underlying objects for rendering if the video
     * renderer is currently active. A change in track will trigger a change in
     * the current renderer.
     */
    override fun setTrack(value: MediaStreamTrack?) {
        // Tracks are compared by id, so passing another object for the same track keeps the
        // acquired native track.
        if (track?.id != value?.id) {
            Log.i(TAG, "Setting video track to ${value?.id}")

            // Free the old track (if exists). This may seem overkill but it ensures
            // there is no leak of any native components.
            releaseNativeTrack()

            // Now actually update the current track.
            this.track = value

            // While the renderer is inactive, acquisition waits until the caller invokes
            // acquireNativeTrack.
            if (listener.isRendererActive()) {
                acquireNativeTrack()
            }
        }
    }

    /**
     * Acquire the track for rendering. This function will initialise the shared
     * state (if not already active) and retrieve the video track pointer from
     * the share state.
     */
    fun acquireNativeTrack() {
        // Each acquire must be matched by a release. A second acquire without a release in between
        // throws.
        if (nativeTrack != null) {
            throw RuntimeException("Native track already exists")
        }
        // With no track set, nothing is acquired and the shared context is not initialised.
        track?.let { track ->
            Log.i(TAG, "Acquiring native track for ${track.id}")

            // Init the shared state (if not already done so).
            CallClientSharedContext.initCallClientSharedContext(this, appContext, false)

            // Now that the shared state has been initialed, we can actually
            // acquire the track for rendering.
            nativeTrack = CallClientSharedContext.getRetainedTrackPointer(track.id)?.let { ptr ->
                Log.i(TAG, "Acquired native track ${track.id} (ptr ${ptr.toULong()})")
                // The listener is told before nativeTrack is assigned. If no pointer comes back,
                // nativeTrack stays null but the shared context stays initialised until the next
                // release.
                val webrtcTrack = VideoTrack(ptr)
                listener.onTrackAcquired(webrtcTrack)
                NativeTrack(ptr = ptr, webrtcTrack = webrtcTrack)
            }
        }
    }

    /**
     * Release the video track that is being used for rendering along with the
     * shared call client resources.
     */
    fun releaseNativeTrack() {
        nativeTrack?.let { track ->
            Log.i(TAG, "Releasing native track ${track.ptr.toULong()}")

            // As we are about to release the native track, notify the listener
            // of the webrtc track.
            listener.onTrackReleaseImminent(track.webrtcTrack)

            // Now release the track (this must be done after the above as the
            // webrtc track should be detached before the native track is freed.
            CallClientSharedContext.releaseTrackPointer(track.ptr)
        }

        // Even if no video track is active, we still need to release the shared
        // state.
        nativeTrack = null
        // This runs on every release, so a shared context that was initialised without getting a
        // pointer is still released.
        CallClientSharedContext.releaseCallClientSharedContext(this)
    }

    /**
     * Listener contract between the manager and the caller.
     */
    interface Listener {

        /**
         * Determines if the renderer is currently active or not. This is the responsibility
         * of the caller to evaluate this.
         */
        fun isRendererActive(): Boolean

        /**
         * Called when the native track has been ready and ready for rendering. It
         * is the responsibility of the caller to ensure the webrtc track is now
         * attached to the underlying surface.
         *
         * @param track The native webrtc track ([VideoTrack]) that is ready for
         * rendering.
         */
        fun onTrackAcquired(track: VideoTrack)

        /**
         * Called just before the native track is released. At this point, it is
         * important that the track is detached from the renderer.
         */
        fun onTrackReleaseImminent(track: VideoTrack)
    }

    companion object {

        private const val TAG = "NativeTrackManager"
    }
}
