package org.obvivio.field.data

/**
 * Immutable value pairing a user's identity with a token and its expiry; paused is false unless
 * passed.
 */
data class FieldSession(
    val programme: Programme,
    val userId: Int,
    val owner: String,
    val username: String,
    val fullName: String,
    val token: String,
    val expiresAt: Long,
    val paused: Boolean = false
)
