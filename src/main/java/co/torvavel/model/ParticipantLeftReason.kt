/*
 * Serializable reasons a participant left, leftCall or hidden, serialized by name.
 */
package co.torvavel.model

import kotlinx.serialization.Serializable

@Serializable
enum class ParticipantLeftReason { leftCall, hidden }
