/*
 * Optional profile id, null by default, that is itself a profile Update and is serialized through
 * ProfileSerializer.
 */
package co.torvavel.settings.subscription

import co.torvavel.settings.Update
import co.torvavel.util.ProfileSerializer
import kotlinx.serialization.Serializable

@Serializable(with = ProfileSerializer::class)
data class SubscriptionProfile(
    val id: String? = null
) : Update<SubscriptionProfile>
