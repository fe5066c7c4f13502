/*
 * Carries the settings for joining a call room as one immutable serializable value: identity,
 * initial media state, recording, optional time limits with eject flags, permissions and streaming
 * endpoints.
 */
package co.torvavel.model

import kotlinx.serialization.Serializable

/**
 * Decoding may omit only the nullable fields, which default to null; all other fields are
 * required.
 */
@Serializable
data class CallConfiguration(
    val roomName: String,
    val initialUserName: String? = null,
    val userId: String? = null,
    val isOwner: Boolean,
    val initialCameraEnabled: Boolean,
    val initialMicrophoneEnabled: Boolean,
    val recordingMode: RecordingMode,
    val roomExpiration: Long? = null,
    val tokenExpiration: Long? = null,
    val roomNotBefore: Long? = null,
    val tokenNotBefore: Long? = null,
    val ejectAtRoomExpiration: Boolean,
    val ejectAtTokenExpiration: Boolean,
    val permissionsOnJoin: ParticipantPermissions,
    val defaultStreamingEndpoints: List<StreamingEndpoint>,
    val terseLoggingEnabled: Boolean
)
