/*
 * Serializable full permission state for one participant: a presence flag, sets of send and admin
 * permissions, and a receive permission.
 */
package co.torvavel.model

import kotlinx.serialization.Serializable

@Serializable
data class ParticipantPermissions(
    val hasPresence: Boolean,
    val canSend: Set<CanSendPermission>,
    val canAdmin: Set<CanAdminPermission>,
    val canReceive: CanReceivePermission
)
