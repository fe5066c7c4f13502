/*
 * Serializable maximum video send quality: low, medium or high, by name.
 */
package co.torvavel.settings

import kotlinx.serialization.Serializable

@Serializable
enum class VideoSendSettingsMaxQuality { low, medium, high }
