package co.torvavel.model

import kotlinx.serialization.Serializable

/**
 * Error message returned for a failed request.
 */
@Serializable
internal data class RequestError(
    public val msg: String,
)
