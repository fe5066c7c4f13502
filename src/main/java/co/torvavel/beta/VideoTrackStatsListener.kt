/*
 * Receives per-frame details and periodic frame-rate stats for a video track.
 */
package co.torvavel.beta

interface VideoTrackStatsListener {
    fun onVideoTrackFrameDecoded(details: VideoFrameDetails)

    fun onVideoTrackPeriodicStats(stats: VideoTrackPeriodicStats)
}
