/*
 * Holds optional min, max, exact and ideal bounds of one generic type, each defaulting to null.
 */
package co.torvavel.model

import kotlinx.serialization.Serializable

@Serializable
data class NumericConstraint<E>(
    val min: E? = null,
    val max: E? = null,
    val exact: E? = null,
    val ideal: E? = null,
)
