/*
 * Holds the serializable settings for sending video, with encoding settings keyed by quality
 * level.
 */
package co.torvavel.settings

import kotlinx.serialization.Serializable

/**
 * When decoding, the two fields with defaults may be missing from the input, but every other field
 * is required.
 */
@Serializable
data class VideoSendSettings(
    val maxQuality: VideoSendSettingsMaxQuality,
    val encodings: Map<VideoSendSettingsMaxQuality, VideoEncodingSettings>,
    val preferredCodec: CodecName,
    val allowAdaptiveLayers: Boolean = false,
    val startBitrate: Int,
    val adaptiveLayerMaxBitrate: Int? = null,
)
