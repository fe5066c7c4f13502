/*
 * Serializable reasons media is off, user or sendPermission, serialized by name.
 */
package co.torvavel.model

import kotlinx.serialization.Serializable

@Serializable
enum class MediaOffReason { user, sendPermission }
