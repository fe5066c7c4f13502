/*
 * Sealed marker for subscription state updates; from maps each of the three SubscriptionState
 * values to its shared singleton update.
 */
package co.torvavel.settings.subscription

import co.torvavel.settings.Update
import kotlin.jvm.JvmStatic

sealed interface SubscriptionStateUpdate {
    companion object {
        // Maps a subscription state to its shared update instance
        @JvmStatic
        fun <T> from(value: SubscriptionState): Update<T> = when (value) {
            // The unchecked cast lets one shared instance serve every T.
            SubscriptionState.subscribed -> Subscribed.INSTANCE as Update<T>
            SubscriptionState.staged -> Staged.INSTANCE as Update<T>
            SubscriptionState.unsubscribed -> Unsubscribed.INSTANCE as Update<T>
        }
    }
}
