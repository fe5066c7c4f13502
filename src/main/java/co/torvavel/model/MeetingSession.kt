/*
 * Serializable session holder whose id defaults to null, so decoding accepts input without it.
 */
package co.torvavel.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("meetingSession")
data class MeetingSession(
    val id: String? = null
)
