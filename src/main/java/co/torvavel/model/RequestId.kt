package co.torvavel.model

import kotlinx.serialization.Serializable

/**
 * Identifies one request to the native client; its result comes back under the same id.
 */
@Serializable
@JvmInline
value class RequestId(val id: Long)
