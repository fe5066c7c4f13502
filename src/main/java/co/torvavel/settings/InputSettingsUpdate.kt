package co.torvavel.settings

import co.torvavel.util.UpdateSerializer
import kotlinx.serialization.Serializable

/**
 * ## InputSettingsUpdate
 *
 * Used to change input settings.
 *
 * ## Updating
 *
 * Using a builder:
 *
 * ```kotlin
 * val inputSettings = InputSettingsUpdate.Builder()
 *     .withCamera(
 *         StateBoolean.Companion.from(true))
 *     .withMicrophone(
 *         StateBoolean.Companion.from(false))
 *     .build()
 * ```
 *
 * Using a builder shorthand:
 *
 * ```kotlin
 * val inputSettings = InputSettingsUpdate.Builder()
 *     .withCamera(true)
 *     .withMicrophone(false)
 *     .build()
 * ```
 *
 * @constructor Creates an [InputSettingsUpdate] object.
 * @param camera Camera input settings
 * @param microphone Microphone input settings
 * @param screenVideo Screenshare video input settings
 *
 * @see InputSettings
 * @see Update
 */
@Serializable
data class InputSettingsUpdate(
    val camera: @Serializable(with = UpdateSerializer::class) Update<CameraInputSettingsUpdate>? = null,
    val microphone: @Serializable(with = UpdateSerializer::class) Update<MicrophoneInputSettingsUpdate>? = null,
    val screenVideo: @Serializable(with = UpdateSerializer::class) Update<ScreenVideoInputSettingsUpdate>? = null,
) : Update<InputSettingsUpdate> {

    /** Builder for typesafe construction of [InputSettingsUpdate] objects */
    class Builder {
        /**
         * Stays null unless a withCamera overload is called, and build passes that null through
         * unchanged.
         */
        private var camera: Update<CameraInputSettingsUpdate>? = null
        private var microphone: Update<MicrophoneInputSettingsUpdate>? = null

        /** @suppress */
        fun withCamera(value: Update<CameraInputSettingsUpdate>): Builder {
            // Each call overwrites the earlier value, so when withCamera is called more than once
            // (either overload), only the last call takes effect.
            this.camera = value
            // Returning the builder itself lets calls be chained, as in the class docs.
            return this
        }

        /** @suppress */
        fun withMicrophone(value: Update<MicrophoneInputSettingsUpdate>): Builder {
            this.microphone = value
            return this
        }

        /** @suppress */
        fun withCamera(enabled: Boolean): Builder {
            // StateBoolean.from wraps the flag so it fills the same camera slot as the full
            // overload.
            this.camera = StateBoolean.from(enabled)
            return this
        }

        /** @suppress */
        fun withMicrophone(enabled: Boolean): Builder {
            this.microphone = StateBoolean.from(enabled)
            return this
        }

        /** @suppress */
        fun build(): InputSettingsUpdate {
            // Arguments are positional, so camera and microphone must stay in constructor order.
            return InputSettingsUpdate(this.camera, this.microphone)
        }
    }
}
