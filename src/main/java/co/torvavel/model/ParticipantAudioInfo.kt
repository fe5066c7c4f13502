/*
 * Serializable audio record for one participant: media state, subscription state, optional off
 * reasons, and a nullable track that is the only mutable field.
 */
package co.torvavel.model

import kotlinx.serialization.Serializable

@Serializable
data class ParticipantAudioInfo(
    val state: MediaState,
    val subscribed: TrackSubscriptionState,
    var track: MediaStreamTrack? = null,
    val offReasons: Set<MediaOffReason>? = null,
)
