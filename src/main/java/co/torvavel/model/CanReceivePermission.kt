package co.torvavel.model

import kotlinx.serialization.Serializable

/**
 * Permission for a participant to receive media.
 *
 * @param base The base receive permission.
 * @param byUserId Receive permissions keyed by user id.
 * @param byParticipantId Receive permissions keyed by participant id.
 */
@Serializable
data class CanReceivePermission(
    val base: CanReceiveMediaPermissionFull,
    val byUserId: Map<String, CanReceiveMediaPermissionPartial>? = null,
    val byParticipantId: Map<String, CanReceiveMediaPermissionPartial>? = null
)
