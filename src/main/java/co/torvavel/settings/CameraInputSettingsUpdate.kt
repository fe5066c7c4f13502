/*
 * Holds an optional camera input update whose fields stay null when unset; the Builder gathers the
 * enabled flag and camera settings through chained calls and hands them to the constructor in
 * build.
 */
package co.torvavel.settings

import kotlinx.serialization.Serializable

@Serializable
public data class CameraInputSettingsUpdate(

    /**
     * Whether the camera input is enabled.
     */
    public val isEnabled: Update<StateBoolean>? = null,

    /**
     * Camera settings.
     */
    public val settings: Update<VideoMediaTrackSettingsUpdate>? = null,
) : Update<CameraInputSettingsUpdate>, StateBoolean {

    public companion object

    public class Builder {

        private var enabled: Update<StateBoolean>? = null
        private var settings: Update<VideoMediaTrackSettingsUpdate>? = null

        public fun withEnabled(value: Update<StateBoolean>): Builder {
            this.enabled = value
            return this
        }

        /**
         * Wraps the plain flag with StateBoolean.from; both withEnabled overloads write the same
         * field, so the last call wins.
         */
        public fun withEnabled(enabled: Boolean): Builder {
            this.enabled = StateBoolean.from(enabled)
            return this
        }

        public fun withSettings(value: Update<VideoMediaTrackSettingsUpdate>): Builder {
            this.settings = value
            return this
        }

        public fun build(): CameraInputSettingsUpdate {
            // Fields never set are passed as null.
            return CameraInputSettingsUpdate(enabled, settings)
        }
    }
}
