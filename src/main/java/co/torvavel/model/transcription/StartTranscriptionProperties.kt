package co.torvavel.model.transcription

import kotlinx.serialization.Serializable

/**
 * Settings of a transcription; null leaves each to the call's defaults.
 */
@Serializable
data class StartTranscriptionProperties(
    val language: String? = null,
    val model: String? = null,
    val endpointing: TranscriptionEndpointingSetting? = null,
    val includeRawResponse: Boolean? = null,
)
