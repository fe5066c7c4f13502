package co.torvavel.settings.subscription

import co.torvavel.settings.Update
import kotlinx.serialization.Serializable

/**
 * Update that marks a subscription setting as staged.
 */
@Serializable
public class Staged<T>() : Update<T>, SubscriptionStateUpdate {
    public companion object {
        /**
         * Staged holds no state, so one shared instance serves every T.
         */
        internal val INSTANCE: Staged<Any?> = Staged()
    }
}
