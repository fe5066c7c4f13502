/*
 * Serializable partial update of audio track settings, built through a chaining Builder that
 * copies the optional device update into a new instance.
 */
package co.torvavel.settings

import kotlinx.serialization.Serializable

@Serializable
data class AudioMediaTrackSettingsUpdate(
    val deviceId: Update<Device>? = null
) : Update<AudioMediaTrackSettingsUpdate> {
    class Builder {
        /**
         * Stays null unless withDeviceId runs; build passes it through.
         */
        private var deviceId: Update<Device>? = null

        fun build(): AudioMediaTrackSettingsUpdate {
            return AudioMediaTrackSettingsUpdate(
                deviceId,
            )
        }

        fun withDeviceId(value: Update<Device>) = apply { this.deviceId = value }
    }
}
