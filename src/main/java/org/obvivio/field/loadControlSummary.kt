/*
 * Fetches a class summary for one JSON row on the IO dispatcher and publishes it through a Compose
 * state holder.
 */
package org.obvivio.field

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.obvivio.field.data.ClassSummary
import org.json.JSONObject

internal suspend fun loadControlSummary(
    gateway: ProgramGateway,
    row: JSONObject,
    control: MutableState<ClassSummary?>
) {
    // The state is set only after the fetch returns on the caller's context; if it throws, the old
    // value stays.
    control.value = withContext(Dispatchers.IO) { fetchClassSummary(gateway, row) }
}
