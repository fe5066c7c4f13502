/*
 * Serializable call states; each constant is serialized by its name.
 */
package co.torvavel.model

import kotlinx.serialization.Serializable

@Serializable
enum class CallState { initialized, joining, joined, leaving, left }
