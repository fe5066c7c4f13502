package co.torvavel.event

import co.torvavel.model.RequestError
import co.torvavel.model.RequestId
import co.torvavel.settings.subscription.MediaSubscriptionSettings
import co.torvavel.settings.subscription.SubscriptionProfile
import co.torvavel.util.ProfileSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator
import kotlinx.serialization.json.JsonElement

/**
 * The JSON "action" field selects the subclass by its SerialName, so renaming a SerialName changes
 * which payloads decode to it.
 */
@Serializable
@JsonClassDiscriminator(discriminator = "action")
sealed class DailyEventBase {
    /**
     * Each subclass passes its own fields to its matching visitor callback.
     */
    abstract fun visit(visitor: DailyEventVisitor)

    /**
     * Error and success default to null, so either may be absent from the payload.
     */
    @Serializable
    @SerialName("request-completed")
    data class RequestCompleted(
        val requestId: RequestId,
        val requestError: RequestError? = null,
        val requestSuccess: JsonElement? = null
    ) : DailyEventBase() {
        override fun visit(visitor: DailyEventVisitor) {
            visitor.onRequestCompleted(requestId, requestError, requestSuccess)
        }
    }

    @Serializable
    @SerialName("subscription-profiles-updated")
    data class SubscriptionProfilesUpdated(
        // Profile keys are written with ProfileSerializer.
        val profiles: Map<@Serializable(with = ProfileSerializer::class) SubscriptionProfile, MediaSubscriptionSettings>
    ) : DailyEventBase() {
        override fun visit(visitor: DailyEventVisitor) =
            visitor.onSubscriptionProfilesUpdated(profiles)
    }
}
