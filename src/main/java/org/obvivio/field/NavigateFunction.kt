package org.obvivio.field

/**
 * Adapts navigate to a one-argument callback. The state holders are fixed at construction.
 */
internal class NavigateFunction(
	private val message: androidx.compose.runtime.MutableState<String>,
	private val supportOpen: androidx.compose.runtime.MutableState<Boolean>,
	private val page: androidx.compose.runtime.MutableState<String>,
) : (String) -> Unit {

	override fun invoke(destination: String) {
        navigate(message, supportOpen, page, destination)
	}
}

/** Opens [destination]: the support panel closes and the message of the page left is cleared. */
fun navigate(
	message: androidx.compose.runtime.MutableState<String>,
	supportOpen: androidx.compose.runtime.MutableState<Boolean>,
	page: androidx.compose.runtime.MutableState<String>,
	destination: String,
) {
	message.value = ""
	supportOpen.value = false
	page.value = destination
}
