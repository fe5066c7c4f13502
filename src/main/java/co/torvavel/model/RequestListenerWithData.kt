package co.torvavel.model

/**
 * Called once with the result of a request that answers with data.
 */
fun interface RequestListenerWithData<T> {
    fun onRequestResult(result: RequestResultWithData<T>)
}
