/*
 * Serializable subscription states subscribed, staged and unsubscribed, serialized by name.
 */
package co.torvavel.settings.subscription

import kotlinx.serialization.Serializable

@Serializable
enum class SubscriptionState { subscribed, staged, unsubscribed }
