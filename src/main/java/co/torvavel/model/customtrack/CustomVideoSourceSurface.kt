package co.torvavel.model.customtrack

import android.view.Surface
import co.torvavel.util.EglUtils
import co.torvavel.webrtc.CapturerObserver
import co.torvavel.webrtc.SurfaceTextureHelper
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference

/**
 *  A custom video source that uses an [android.view.Surface] to source frames.
 *
 *  Note: If a CustomVideoSourceSurface is created without adding it to the call
 *  via addCustomVideoTrack(), this surface will not be available for use
 */
class CustomVideoSourceSurface(
    private var width: Int,
    private var height: Int
) : CustomVideoSource() {
    /**
     * Created until internalInit runs, Active while the surface exists, Released after
     * internalRelease.
     */
    sealed interface State {
        object Created : State
        class Active(val surface: Surface) : State
        object Released : State
    }

    private val surfaceState: AtomicReference<State> = AtomicReference(State.Created)
    private var surfaceTextureHelper: SurfaceTextureHelper? = null

    override fun internalInit(trackId: UUID, observer: CapturerObserver) {
        surfaceTextureHelper = SurfaceTextureHelper.create(
            trackId.toString(),
            EglUtils.getEglBase().eglBaseContext
        ).apply {
            setTextureSize(width, height)
            startListening { frame -> observer.onFrameCaptured(frame) }
            // State becomes Active only after listening starts, so a surface handed out already
            // delivers frames.
            surfaceState.set(State.Active(Surface(surfaceTexture)))
        }
    }

    override fun internalRelease() {
        // getAndSet means a second release sees Released and does no cleanup again.
        surfaceState.getAndSet(State.Released).let {
            when (it) {
                is State.Created -> {
                    // no-op
                }
                is State.Active -> {
                    // The surface wraps the helper's texture, so it is released before the helper
                    // is disposed.
                    it.surface.release()
                    surfaceTextureHelper?.dispose()
                    surfaceTextureHelper = null
                }
                is State.Released -> {
                    // no-op
                }
            }
        }
    }

    /**
     * Throws a RuntimeException if the surface is not available
     */
    public fun getSurface(): Surface {
        return when (val s = surfaceState.get()) {
            is State.Created ->
                throw RuntimeException("Video source must be registered using addCustomVideoTrack()")
            is State.Active ->
                s.surface
            is State.Released ->
                throw RuntimeException("This track has already been released")
        }
    }

    /**
     * Returns null if the surface is not currently available
     */
    public fun getSurfaceOrNull(): Surface? {
        return when (val s = surfaceState.get()) {
            is State.Created -> null
            is State.Active -> s.surface
            State.Released -> null
        }
    }

    public fun setSize(width: Int, height: Int) {
        this.width = width
        this.height = height
        // Before init the helper is null; the stored size is then applied in internalInit.
        surfaceTextureHelper?.setTextureSize(width, height)
    }
}
