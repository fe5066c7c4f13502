/*
 * Describes a change to the screen video input settings: the enabled flag is written under
 * "isEnabled" through UpdateSerializer and stays null unless set, and the nested Builder assembles
 * the change step by step.
 */
package co.torvavel.settings

import co.torvavel.util.UpdateSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ScreenVideoInputSettingsUpdate(
    @SerialName("isEnabled")
    val isEnabled: @Serializable(with = UpdateSerializer::class) Update<StateBoolean>? = null
) : Update<ScreenVideoInputSettingsUpdate>, StateBoolean {
    class Builder {
        private var enabled: Update<StateBoolean>? = null
        fun withEnabled(value: Update<StateBoolean>) = apply {
            enabled = value
        }
        /**
         * The Boolean overload wraps the value with StateBoolean.from and passes it to the
         * Update-typed setter.
         */
        fun withEnabled(enabled: Boolean) = withEnabled(StateBoolean.from(enabled))
        fun build() = ScreenVideoInputSettingsUpdate(enabled)
    }
}
