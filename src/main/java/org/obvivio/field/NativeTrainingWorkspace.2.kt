package org.obvivio.field

import android.app.Activity
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.obvivio.field.data.FieldAttachmentStore
import org.json.JSONObject

internal suspend fun importParticipantPhoto(
    importing: MutableState<Boolean>,
    activity: Activity,
    uri: Uri,
    attachment: MutableState<JSONObject?>,
    error: MutableState<String>
) {
    importing.value = true
    try {
        attachment.value = withContext(Dispatchers.IO) {
            FieldAttachmentStore(activity).import(uri, "ParticipantPhoto")
        }
    } catch (suppliedFailure: Exception) {
        error.value = suppliedFailure.message.orEmpty()
    } finally {
        importing.value = false
    }
}

internal suspend fun submitReschedule(
    preview: suspend (JSONObject) -> JSONObject,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    date: MutableState<String>,
    reason: MutableState<String>,
    remarks: MutableState<String>,
    classId: Int,
    remaining: MutableState<Boolean>,
    plan: MutableState<JSONObject?>
) {
    loading.value = true
    error.value = ""
    try {
        // Only the digit shape is checked here, not whether the date exists.
        require(Regex("""\d{4}-\d{2}-\d{2}""").matches(date.value)) { "Enter a valid new date." }
        require(reason.value.isNotBlank()) { "Choose a reason." }
        // Only this reason demands remarks, at least five characters after trimming.
        require(reason.value != "Other unforeseen circumstances" || remarks.value.trim().length >= 5) { "Explain the reason in at least five characters." }
        plan.value = preview(rescheduleEntryInput(classId, date, remaining, reason, remarks))
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (suppliedFailure: Exception) {
        error.value = suppliedFailure.message.orEmpty()
        // A failed check clears any earlier preview so it isn't shown for changed inputs.
        plan.value = null
    } finally {
        // The flag resets on success, failure or cancellation.
        loading.value = false
    }
}
