package co.torvavel.event

import co.torvavel.model.AvailableDevices
import co.torvavel.model.CallConfiguration
import co.torvavel.model.CallState
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

// Base of the call events; the concrete event type is chosen by the "action" field.
@OptIn(ExperimentalSerializationApi::class)
@JsonClassDiscriminator("action")
@Serializable
sealed class DailyEventBase {

    /**
     * Identifies an error.
     * @param message The error message.
     */
    @Serializable
    @SerialName("error")
    data class Error(val message: String) : DailyEventBase() {
        /**
         * Each subclass passes its own fields to the matching visitor callback, so a handler
         * reacts to every event type without a when over the subclasses.
         */
        override fun visit(visitor: DailyEventVisitor) {
            // Only the message reaches the visitor, not the Error object.
            visitor.onError(message)
        }
    }

    /**
     * Identifies an update to the available devices.
     * @param availableDevices The new available devices.
     */
    @Serializable
    @SerialName("available-devices-updated")
    data class AvailableDevicesUpdated(val availableDevices: AvailableDevices) : DailyEventBase() {
        override fun visit(visitor: DailyEventVisitor) {
            visitor.onAvailableDevicesUpdated(availableDevices)
        }
    }

    /**
     * Identifies an update to the state of the call.
     * @param state The new state of the call.
     * @param callConfiguration The configuration of the call, if any.
     */
    @Serializable
    @SerialName("call-state-updated")
    data class CallStateUpdated(val state: CallState, val callConfiguration: CallConfiguration?) : DailyEventBase() {
        override fun visit(visitor: DailyEventVisitor) {
            // callConfiguration is forwarded as it is, so onCallStateUpdated must accept null for
            // a call-state-updated event that carries none.
            visitor.onCallStateUpdated(state, callConfiguration)
        }
    }

}
