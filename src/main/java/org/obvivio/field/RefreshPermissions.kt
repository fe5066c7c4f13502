package org.obvivio.field

import androidx.compose.runtime.MutableState
import org.obvivio.field.data.ClassSummary

private suspend fun refreshPermissions(
    message: (String) -> Unit,
    onChanged: (ClassSummary) -> Unit,
    gateway: ProgramGateway,
    initial: ClassSummary,
    current: MutableState<ClassSummary>,
    verified: MutableState<Boolean>
) {
    classOperationsRefresh(onChanged, gateway, initial, current, verified)
    // Shown only after the refresh returns; a failed refresh skips it.
    message("Current server permissions refreshed.")
}
