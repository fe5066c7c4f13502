/*
 * Describes a partial change to client settings that kotlinx.serialization can encode and decode;
 * the input and publishing parts go through UpdateSerializer, while the connection part is
 * serialized directly. Every part defaults to null, and the nested Builder fills parts one at a
 * time before build creates the update.
 */
package co.torvavel.settings

import co.torvavel.util.UpdateSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ClientSettingsUpdate(
    @SerialName("inputs")
    @Serializable(with = UpdateSerializer::class)
    val inputSettings: Update<InputSettingsUpdate>? = null,
    @SerialName("publishing")
    @Serializable(with = UpdateSerializer::class)
    val publishingSettings: Update<PublishingSettingsUpdate>? = null,
    @SerialName("connection")
    val connectionSettings: ConnectionSettings? = null
) {
    class Builder {
        private var inputSettings: Update<InputSettingsUpdate>? = null
        private var publishingSettings: Update<PublishingSettingsUpdate>? = null
        private var connectionSettings: ConnectionSettings? = null

        /**
         * Each setter returns this builder so calls chain; calling one twice keeps only the last
         * value.
         */
        fun withInputSettings(value: Update<InputSettingsUpdate>) = this.apply { inputSettings = value }
        fun withPublishingSettings(value: Update<PublishingSettingsUpdate>) = this.apply { publishingSettings = value }
        fun withConnectionSettings(value: ConnectionSettings) = this.apply { connectionSettings = value }

        /**
         * Parts that were never set stay null in the built update.
         */
        fun build() = ClientSettingsUpdate(
            inputSettings = inputSettings,
            publishingSettings = publishingSettings,
            connectionSettings = connectionSettings,
        )
    }
}
