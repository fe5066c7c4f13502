/*
 * Groups one participant's media into a serializable record: four fixed tracks (camera,
 * microphone, screen audio and screen video) plus custom audio and video tracks keyed by name.
 */
package co.torvavel.model

import co.torvavel.model.customtrack.CustomTrackName
import co.torvavel.util.CustomTrackNameSerializer
import kotlinx.serialization.Serializable

/**
 * The keys of both custom-track maps are encoded and decoded with CustomTrackNameSerializer.
 */
@Serializable
data class Media(
    val camera: ParticipantVideoInfo,
    val microphone: ParticipantAudioInfo,
    val screenAudio: ParticipantAudioInfo,
    val screenVideo: ParticipantVideoInfo,
    val customAudio: Map<@Serializable(with = CustomTrackNameSerializer::class) CustomTrackName, ParticipantAudioInfo>,
    val customVideo: Map<@Serializable(with = CustomTrackNameSerializer::class) CustomTrackName, ParticipantVideoInfo>
)
