package co.torvavel.model

import kotlinx.serialization.Serializable

/**
 * Error message returned for a failed request.
 */
@Serializable
data class RequestError(
    public val msg: String,
)
