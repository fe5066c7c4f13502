/*
 * Serializable video status for one participant; only track is mutable, and track and offReasons
 * default to null.
 */
package co.torvavel.model

import kotlinx.serialization.Serializable

@Serializable
data class ParticipantVideoInfo(
    val state: MediaState,
    val subscribed: TrackSubscriptionState,
    var track: MediaStreamTrack? = null,
    val offReasons: Set<MediaOffReason>? = null
)
