/*
 * Defines the streaming layout choices as a closed set of variants that kotlinx.serialization maps
 * to and from JSON, with the variant chosen by each class's serial name. Variants with settings
 * are data classes whose nullable fields default to null, so input may leave them out. Variants
 * without settings are singleton objects.
 */
package co.torvavel.model.streaming

import co.torvavel.model.ParticipantId
import co.torvavel.util.PeerIdSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

/**
 * The variant name is stored under the key "preset". For example,
 * {"preset":"portrait","maxCamStreams":4} decodes to Portrait(variant = null, maxCamStreams = 4).
 */
@JsonClassDiscriminator("preset")
@Serializable
sealed class StreamingLayout {

    @SerialName("default")
    @Serializable
    data class Default(
        val maxCamStreams: Int? = null,
    ) : StreamingLayout()

    @SerialName("portrait")
    @Serializable
    data class Portrait(
        val variant: PortraitVariant? = null,
        val maxCamStreams: Int? = null,
    ) : StreamingLayout()

    /**
     * In JSON the participant sits under the key "sessionId" and is converted by PeerIdSerializer,
     * so the JSON key differs from the property name.
     */
    @SerialName("single-participant")
    @Serializable
    data class SingleParticipant(
        @SerialName("sessionId")
        @Serializable(with = PeerIdSerializer::class)
        val participant: ParticipantId,
    ) : StreamingLayout()

    /**
     * Objects have no fields, so their JSON holds only the preset, e.g.
     * {"preset":"active-participant"}.
     */
    @SerialName("active-participant")
    @Serializable
    object ActiveParticipant : StreamingLayout()

    @SerialName("audio-only")
    @Serializable
    object AudioOnly : StreamingLayout()

    @SerialName("raw-tracks-audio-only")
    @Serializable
    object RawTracksAudioOnly : StreamingLayout()

    /**
     * Custom composition layout.
     *
     * - [compositionId]: the id of the composition to use.
     * - [compositionParams]: optional parameter overrides, keyed by name.
     * - [sessionAssets]: optional map of asset id to the alias used for
     *   this stream.
     */
    @SerialName("custom")
    @Serializable
    data class Custom(
        val compositionId: String,
        val compositionParams: Map<String, @Serializable(with = CompositionParamValueSerializer::class) CompositionParamValue>? = null,
        val sessionAssets: Map<String, String>? = null,
    ) : StreamingLayout()
}
