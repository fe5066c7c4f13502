/*
 * Serializable audio send settings: required channel configuration, optional bit rate defaulting
 * null.
 */
package co.torvavel.settings

import kotlinx.serialization.Serializable

@Serializable
data class AudioSendSettings(
    val channelConfig: ChannelConfig,
    val bitRate: Int? = null
)
