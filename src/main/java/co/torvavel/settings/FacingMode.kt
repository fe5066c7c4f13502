/*
 * Serializable facing modes user and environment, each serialized by its name.
 */
package co.torvavel.settings

import kotlinx.serialization.Serializable

@Serializable
enum class FacingMode { user, environment }
