/*
 * Serializable partial permission change: every field is nullable and defaults to null, so any
 * subset of fields may be supplied.
 */
package co.torvavel.model

import kotlinx.serialization.Serializable

@Serializable
data class ParticipantPermissionsUpdate(
    val hasPresence: Boolean? = null,
    val canSend: Set<CanSendPermission>? = null,
    val canAdmin: Set<CanAdminPermission>? = null,
    val canReceive: CanReceivePermissionUpdate? = null
)
