/*
 * Serializable boolean constraint with optional exact and ideal values, both null.
 */
package co.torvavel.model

import kotlinx.serialization.Serializable

@Serializable
data class BooleanConstraint(
    val exact: Boolean? = null,
    val ideal: Boolean? = null,
)
