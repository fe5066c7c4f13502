/*
 * Serializable receive-side video settings that carry only the chosen maximum quality.
 */
package co.torvavel.settings.subscription

import kotlinx.serialization.Serializable

@Serializable
data class VideoReceiveSettings(
    val maxQuality: VideoReceiveSettingsMaxQuality
)
