/*
 * Serializable track subscription states, the same three constants as SubscriptionState.
 */
package co.torvavel.model

import kotlinx.serialization.Serializable

@Serializable
enum class TrackSubscriptionState { subscribed, staged, unsubscribed }
