/*
 * Serializable video codec names vp8 and h264, serialized by these names.
 */
package co.torvavel.settings

import kotlinx.serialization.Serializable

@Serializable
enum class CodecName { vp8, h264 }
