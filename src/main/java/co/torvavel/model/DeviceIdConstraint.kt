/*
 * Serializable constraint holding an exact device id, null when the field is omitted.
 */
package co.torvavel.model

import kotlinx.serialization.Serializable

@Serializable
data class DeviceIdConstraint(
    val exact: String? = null,
)
