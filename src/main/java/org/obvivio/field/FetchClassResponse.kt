/*
 * Sends one class operation to the gateway and returns its JSON reply; "start" and "end" need a
 * non-null fix or the !! throws, and any other action only completes the class's batch.
 */
package org.obvivio.field

import androidx.compose.runtime.MutableState
import org.obvivio.field.data.CaptureFix
import org.obvivio.field.data.ClassSummary
import org.obvivio.field.data.Selfie
import org.json.JSONObject

internal suspend fun fetchClassResponse(
    action: String,
    gateway: ProgramGateway,
    fresh: CaptureFix?,
    signed: String,
    current: MutableState<ClassSummary>,
    selfie: MutableState<Selfie?>,
    remarks: MutableState<String>
): JSONObject = when (action) {
    "start" -> gateway.start(current.value, fresh!!, selfie.value)
    "end" -> gateway.end(current.value, fresh!!, signed, remarks.value)
    else -> gateway.complete(current.value.batchId)
}
