/*
 * Serializable wrapper for one required token string, so decoding fails when it's missing.
 */
package co.torvavel.model

import kotlinx.serialization.Serializable

@Serializable
data class MeetingToken(
    val token: String
)
