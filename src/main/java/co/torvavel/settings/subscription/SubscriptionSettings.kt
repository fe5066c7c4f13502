/*
 * Full subscription settings, with both the profile and the media part required.
 */
package co.torvavel.settings.subscription

import kotlinx.serialization.Serializable

@Serializable
data class SubscriptionSettings(
    val profile: SubscriptionProfile,
    val media: MediaSubscriptionSettings
)
