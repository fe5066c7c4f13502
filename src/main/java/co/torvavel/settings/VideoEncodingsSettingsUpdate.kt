/*
 * Carries a serializable map from VideoMaxQualityUpdate keys to VideoEncodingSettingsUpdate
 * values, as an Update of itself.
 */
package co.torvavel.settings

import kotlinx.serialization.Serializable

@Serializable
data class VideoEncodingsSettingsUpdate(
    val settings: Map<VideoMaxQualityUpdate, VideoEncodingSettingsUpdate>,
) : Update<VideoEncodingsSettingsUpdate>
