package co.torvavel.callclient

import co.torvavel.view.VideoView

import kotlinx.coroutines.CoroutineScope

/**
 * Coroutine block that sets the mirror mode of the video surface, if there is one.
 *
 * @param mirror indicates mirror mode or not
 */
fun VideoView.setMirrorSuspendLambda(mirror: Boolean): suspend CoroutineScope.() -> Unit = {
    renderer?.setMirror(mirror)
}
