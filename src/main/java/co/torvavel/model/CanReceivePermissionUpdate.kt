package co.torvavel.model

import kotlinx.serialization.Serializable

/**
 * Update to a participant's permission to receive media.
 *
 * @param base The base receive permission.
 * @param byUserId Receive permissions keyed by user id.
 * @param byParticipantId Receive permissions keyed by participant id.
 */
@Serializable
data class CanReceivePermissionUpdate(
    val base: CanReceiveMediaPermissionFull? = null,
    val byUserId: Map<String, CanReceiveMediaPermissionPartial>? = null,
    val byParticipantId: Map<String, CanReceiveMediaPermissionPartial>? = null
)
