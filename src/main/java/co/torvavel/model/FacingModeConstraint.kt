/*
 * Serializable constraint holding an ideal facing mode, null when the field is omitted.
 */
package co.torvavel.model

import co.torvavel.settings.FacingMode
import kotlinx.serialization.Serializable

@Serializable
data class FacingModeConstraint(
    val ideal: FacingMode? = null,
)
