/*
 * Serializable threshold levels good, low and veryLow, serialized by these names.
 */
package co.torvavel.model

import kotlinx.serialization.Serializable

@Serializable
enum class Threshold { good, low, veryLow }
