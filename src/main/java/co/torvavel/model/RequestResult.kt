package co.torvavel.model

/**
 * The result of a request: an error, or none when it succeeded.
 */
data class RequestResult(val error: RequestError?) {
    val isError: Boolean get() = error != null
}
