package co.torvavel.beta

/**
 * A frame shown by a video view: its size as shown and its time stamp.
 */
data class VideoFrameDetails(val width: Int, val height: Int, val timestampNs: Long)
