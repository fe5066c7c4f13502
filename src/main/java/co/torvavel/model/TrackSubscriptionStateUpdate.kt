package co.torvavel.model

import co.torvavel.settings.subscription.SubscriptionState

/**
 * Subscription states for each track of a participant; null leaves a track unchanged.
 */
data class TrackSubscriptionStateUpdate(
    val camera: SubscriptionState? = null,
    val microphone: SubscriptionState? = null,
    val screenVideo: SubscriptionState? = null,
    val screenAudio: SubscriptionState? = null,
) {
    companion object {
        fun withAll(state: SubscriptionState) = TrackSubscriptionStateUpdate(state, state, state, state)
    }
}
