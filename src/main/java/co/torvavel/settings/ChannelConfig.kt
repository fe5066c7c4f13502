/*
 * Serializable channel configuration, mono or stereo, serialized by these names.
 */
package co.torvavel.settings

import kotlinx.serialization.Serializable

@Serializable
enum class ChannelConfig { mono, stereo }
