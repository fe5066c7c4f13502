/*
 * Serializable admin permissions: participants, streaming and transcription, serialized by name.
 */
package co.torvavel.model

import kotlinx.serialization.Serializable

@Serializable
enum class CanAdminPermission { participants, streaming, transcription }
