/*
 * The mono and stereo choices of ChannelConfig, typed as an Update.
 */
package co.torvavel.settings

import kotlinx.serialization.Serializable

@Serializable
enum class ChannelConfigUpdate : Update<ChannelConfigUpdate> { mono, stereo }
