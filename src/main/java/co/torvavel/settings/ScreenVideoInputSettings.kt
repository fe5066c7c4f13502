/*
 * Serializable screen video input settings holding a single enabled flag, keyed "isEnabled".
 */
package co.torvavel.settings

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ScreenVideoInputSettings(
    @SerialName("isEnabled")
    val isEnabled: Boolean
)
