/*
 * Serializable snapshot of a video subscription, pairing its state with its receive settings, both
 * required.
 */
package co.torvavel.settings.subscription

import kotlinx.serialization.Serializable

@Serializable
@Suppress("EXPERIMENTAL_API_USAGE")
public data class VideoSubscriptionSettings(
    val subscriptionState: SubscriptionState,
    val receiveSettings: VideoReceiveSettings
)
