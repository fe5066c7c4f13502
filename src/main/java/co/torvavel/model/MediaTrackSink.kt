package co.torvavel.model

/**
 * Something that shows or takes the media of one track.
 */
interface MediaTrackSink {
    fun getTrack(): MediaStreamTrack?

    fun setTrack(value: MediaStreamTrack?)
}
