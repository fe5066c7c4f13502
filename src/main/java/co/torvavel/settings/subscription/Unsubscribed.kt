/*
 * Marker update for a dropped subscription, usable as both Update and SubscriptionStateUpdate,
 * with a reusable INSTANCE typed as Any.
 */
package co.torvavel.settings.subscription

import co.torvavel.settings.Update
import kotlinx.serialization.Serializable

@Serializable
internal class Unsubscribed<T> : Update<T>, SubscriptionStateUpdate {
    companion object {
        internal val INSTANCE = Unsubscribed<Any>()
    }
}
