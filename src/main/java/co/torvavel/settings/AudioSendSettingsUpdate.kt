/*
 * Serializable partial update of audio send settings; both parts stay null unless set, and the
 * nested Builder gathers them before build() creates the instance.
 */
package co.torvavel.settings

import kotlinx.serialization.Serializable

@Serializable
data class AudioSendSettingsUpdate(
    val channelConfig: Update<ChannelConfigUpdate>? = null,
    val bitRate: Update<BitRate>? = null
) : Update<AudioSendSettingsUpdate> {

    class Builder {
        private var channelConfig: Update<ChannelConfigUpdate>? = null
        private var bitRate: Update<BitRate>? = null

        /**
         * Setters return this Builder for chaining; repeating one overwrites the earlier value.
         */
        fun withChannelConfig(value: Update<ChannelConfigUpdate>) = apply { channelConfig = value }
        fun withBitrate(value: Update<BitRate>) = apply { bitRate = value }

        fun build() = AudioSendSettingsUpdate(channelConfig, bitRate)
    }
}
