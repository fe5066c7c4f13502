/*
 * Serializable audio settings that hold one required, non-null subscription state.
 */
package co.torvavel.settings.subscription

import kotlinx.serialization.Serializable

@Serializable
data class AudioSubscriptionSettings(
    val subscriptionState: SubscriptionState,
)
