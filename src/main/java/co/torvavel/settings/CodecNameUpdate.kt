/*
 * The vp8 and h264 choices of CodecName, typed as an Update.
 */
package co.torvavel.settings

import kotlinx.serialization.Serializable

@Serializable
enum class CodecNameUpdate : Update<CodecNameUpdate> { vp8, h264 }
