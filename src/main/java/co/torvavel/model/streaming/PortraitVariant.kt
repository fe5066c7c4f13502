/*
 * Serializable portrait variants vertical and inset, serialized by these names.
 */
package co.torvavel.model.streaming

import kotlinx.serialization.Serializable

@Serializable
enum class PortraitVariant { vertical, inset }
