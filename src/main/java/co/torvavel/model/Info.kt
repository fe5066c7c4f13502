package co.torvavel.model

import co.torvavel.util.DateAsLongSerializer
import java.util.Date
import kotlinx.serialization.Serializable

/**
 * What is known about a participant: when they joined ([joinedAt]), whether they are the local
 * participant ([isLocal]), whether they are an owner ([isOwner]), their user id and name, and
 * their permissions.
 */
@Serializable
data class Info(
    @Serializable(with = DateAsLongSerializer::class)
    val joinedAt: Date? = null,
    val isLocal: Boolean,
    val isOwner: Boolean,
    val userId: String? = null,
    val userName: String? = null,
    val permissions: ParticipantPermissions? = null
)
