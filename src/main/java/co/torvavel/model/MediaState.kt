/*
 * Serializable media states blocked, off, receivable and playable, serialized by name.
 */
package co.torvavel.model

import kotlinx.serialization.Serializable

@Serializable
enum class MediaState { blocked, off, receivable, playable }
