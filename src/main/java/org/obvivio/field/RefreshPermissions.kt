/*
 * Reloads the class's details from the gateway using the initial batch id and day, then stores
 * them in the shared state, marks them verified and passes them to the caller. refreshPermissions
 * also shows a notice once that succeeds.
 */
package org.obvivio.field

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.obvivio.field.data.ClassSummary

internal suspend fun refreshPermissions(
    message: (String) -> Unit,
    onChanged: (ClassSummary) -> Unit,
    gateway: ProgramGateway,
    initial: ClassSummary,
    current: MutableState<ClassSummary>,
    verified: MutableState<Boolean>
) {
    classOperationsRefresh(onChanged, gateway, initial, current, verified)
    message("Current server permissions refreshed.")
}

/** Reads the class again from the service, so the page offers what may be done with it now. */
internal suspend fun classOperationsRefresh(
    onChanged: (ClassSummary) -> Unit,
    gateway: ProgramGateway,
    initial: ClassSummary,
    current: MutableState<ClassSummary>,
    verified: MutableState<Boolean>
) {
    // Runs on the IO dispatcher; if the call throws, verified and onChanged stay untouched.
    current.value = withContext(Dispatchers.IO) { gateway.details(initial.batchId, initial.day) }
    verified.value = true
    onChanged(current.value)
}
