/*
 * Serializable audio track settings with an optional device id, null by default.
 */
package co.torvavel.settings

import kotlinx.serialization.Serializable

@Serializable
data class AudioMediaTrackSettings(
    val deviceId: String? = null
)
