package co.torvavel.model

/**
 * Called once with the result of a request.
 */
fun interface RequestListener {
    fun onRequestResult(result: RequestResult)
}
