package org.obvivio.field

/**
 * Adapts navigate to a one-argument callback. The state holders are fixed at construction.
 */
private class NavigateFunction(
	private val message: androidx.compose.runtime.MutableState<String>,
	private val supportOpen: androidx.compose.runtime.MutableState<Boolean>,
	private val page: androidx.compose.runtime.MutableState<String>,
) : (String) -> Unit {

	override fun invoke(destination: String) {
        navigate(message, supportOpen, page, destination)
	}
}
