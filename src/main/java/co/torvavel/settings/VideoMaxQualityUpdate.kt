/*
 * Maximum video quality low, medium or high, serializable and typed as Update.
 */
package co.torvavel.settings

import kotlinx.serialization.Serializable

@Serializable
enum class VideoMaxQualityUpdate : Update<VideoMaxQualityUpdate> { low, medium, high }
