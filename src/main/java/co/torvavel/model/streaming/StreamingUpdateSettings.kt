/*
 * Carries only an optional stream layout for an update, as a serializable value, built directly or
 * through its chainable builder.
 */
package co.torvavel.model.streaming

import kotlinx.serialization.Serializable

@Serializable
data class StreamingUpdateSettings(
    val layout: StreamingLayout? = null,
) {
    class Builder {
        private var layout: StreamingLayout? = null
        fun withLayout(value: StreamingLayout): Builder {
            this.layout = value
            return this
        }

        /**
         * An unset layout gives null.
         */
        fun build(): StreamingUpdateSettings {
            return StreamingUpdateSettings(
                layout = this.layout,
            )
        }
    }
}
