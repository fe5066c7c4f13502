/*
 * Serializable partial update for microphone input, with each field routed through
 * UpdateSerializer and defaulting to null; a nested mutable Builder collects the two parts and
 * build() passes whatever has been set into the constructor.
 */
package co.torvavel.settings

import co.torvavel.util.UpdateSerializer

import kotlinx.serialization.Serializable

@Serializable
public data class MicrophoneInputSettingsUpdate(
    @Serializable(with = UpdateSerializer::class)
    public val isEnabled: Update<out StateBoolean>? = null,
    @Serializable(with = UpdateSerializer::class)
    public val settings: Update<AudioMediaTrackSettingsUpdate>? = null,
) : Update<MicrophoneInputSettingsUpdate>, StateBoolean {

    public class Builder {
        private var enabledUpdate: Update<out StateBoolean>? = null
        private var settingsUpdate: Update<AudioMediaTrackSettingsUpdate>? = null

        /**
         * Fields that were never set stay null, and each call creates a new instance from the
         * builder's current state.
         */
        public fun build(): MicrophoneInputSettingsUpdate =
            MicrophoneInputSettingsUpdate(enabledUpdate, settingsUpdate)

        public fun withEnabled(
            value: Update<out StateBoolean>
        ): Builder = apply {
            this.enabledUpdate = value
        }

        public fun withSettings(
            value: Update<AudioMediaTrackSettingsUpdate>
        ): Builder = apply {
            this.settingsUpdate = value
        }

        /**
         * This overload converts a plain Boolean through StateBoolean.from; whichever withEnabled
         * call comes last wins.
         */
        public fun withEnabled(
            enabled: Boolean
        ): Builder = apply {
            this.enabledUpdate = StateBoolean.from(enabled)
        }
    }
}
