/*
 * Submits a class operation: it checks connectivity, reads a fresh fix and, for "end", the
 * signature, then sends them through fetchClassResponse on the IO dispatcher. Afterwards it clears
 * the selfie and fix and reloads the class. Failures other than cancellation are rethrown with a
 * hint to refresh first.
 */
package org.obvivio.field

import android.app.Activity
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.obvivio.field.data.CaptureFix
import org.obvivio.field.data.ClassSummary
import org.obvivio.field.data.Selfie

internal suspend fun submitClassOperation(
    activity: Activity,
    action: String,
    signature: SignaturePad,
    message: (String) -> Unit,
    fix: MutableState<CaptureFix?>,
    verified: MutableState<Boolean>,
    gateway: ProgramGateway,
    current: MutableState<ClassSummary>,
    selfie: MutableState<Selfie?>,
    remarks: MutableState<String>,
    onChanged: (ClassSummary) -> Unit,
    initial: ClassSummary
) {
    require(isOnline(activity)) { "Internet is required for this operation." }
    // No fix is read for "complete", which matches fetchClassResponse using the fix only for start
    // and end.
    val fresh = if (action == "complete") null else fix.value.requireFresh()
    val signed = if (action == "end") signature.data() else ""
    // Cleared before sending, so a failed submission leaves the class unverified until a later
    // refresh sets it back.
    verified.value = false
    try {
        val response = withContext(Dispatchers.IO) {
            fetchClassResponse(action, gateway, fresh, signed, current, selfie, remarks)
        }
        message(response.optString("message", "Server accepted the operation."))
        selfie.value = null
        fix.value = null
        classOperationsRefresh(onChanged, gateway, initial, current, verified)
    } catch (cause: CancellationException) {
        throw cause
    } catch (cause: Exception) {
        throw IllegalStateException(
            "${cause.message}\nRefresh the server status before retrying; a lost connection can hide a successful submission.",
            cause
        )
    }
}
