package co.torvavel.model

/**
 * The result of a request: an error, or the data it answered with.
 */
data class RequestResultWithData<T>(val error: RequestError?, val success: T?) {
    val isError: Boolean get() = error != null
}
