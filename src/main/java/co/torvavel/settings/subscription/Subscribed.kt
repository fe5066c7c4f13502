package co.torvavel.settings.subscription

import co.torvavel.settings.Update
import kotlinx.serialization.Serializable

/**
 * Holds no data, so one instance can stand in for every type argument T.
 */
@Serializable
class Subscribed<T>: Update<T>, SubscriptionStateUpdate {
    companion object {
        // Shared instance handed out for every subscribed state
        internal val INSTANCE: Subscribed<Any?> = Subscribed()
    }
}
