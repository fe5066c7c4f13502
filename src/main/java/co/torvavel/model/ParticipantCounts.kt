/*
 * Serializable pair of present and hidden counts, with no range checks.
 */
package co.torvavel.model

import kotlinx.serialization.Serializable

@Serializable
data class ParticipantCounts(val present: Int, val hidden: Int)
