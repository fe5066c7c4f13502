/*
 * Pairs an on/off flag with the custom track settings it governs.
 */
package co.torvavel.settings

import kotlinx.serialization.Serializable

@Serializable
data class CustomTrackInputSettings(
    val isEnabled: Boolean,
    val settings: CustomMediaTrackSettings,
)
