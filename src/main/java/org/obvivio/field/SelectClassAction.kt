package org.obvivio.field

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.obvivio.field.data.ClassSummary

internal class SelectClassAction(
	private val gateway: ProgramGateway,
	private val batchId: Int,
	private val day: Int,
	private val selectedClass: androidx.compose.runtime.MutableState<ClassSummary?>,
	private val message: androidx.compose.runtime.MutableState<String>,
	private val supportOpen: androidx.compose.runtime.MutableState<Boolean>,
	private val page: androidx.compose.runtime.MutableState<String>,
) : suspend () -> Unit {

	override suspend operator fun invoke() {
        // The details fetch runs on the IO dispatcher. If it throws, no state below changes.
        // This is set before navigating to "Class", so the summary is already in place for that
        // page.
        selectedClass.value = withContext(Dispatchers.IO) {
            gateway.details(batchId, day)
        }
        navigate(message, supportOpen, page, "Class")
	}
}
