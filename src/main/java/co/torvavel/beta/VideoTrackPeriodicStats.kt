package co.torvavel.beta

/**
 * The frame rate a video view showed over the last few seconds, and the frame size.
 */
data class VideoTrackPeriodicStats(val fps: Float, val width: Int, val height: Int)
