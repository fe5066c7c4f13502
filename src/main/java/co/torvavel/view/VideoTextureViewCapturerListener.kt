/*
 * Relays capturer resolution changes to a VideoTextureView by storing the new size, notifying its
 * listener when the reference still yields one, then calling update.
 */
package co.torvavel.view

import co.torvavel.capture.VideoTrackCapturerToSurface
import co.torvavel.callclient.VideoSize

class VideoTextureViewCapturerListener(private val videoTextureView: VideoTextureView) : VideoTrackCapturerToSurface.Listener {

    override fun onResolutionChanged(width: Int, height: Int) {
        videoTextureView.resolution = VideoSize(width, height)
        videoTextureView.listenerRef.get()?.onResolutionChanged(width, height)

        videoTextureView.update()
    }
}
