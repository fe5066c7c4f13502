package org.obvivio.field

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.obvivio.field.data.FieldApiClient
import org.obvivio.field.data.Programme
import org.json.JSONObject

/**
 * Runs on the IO dispatcher so callers on the main thread are not blocked.
 */
internal suspend fun fetchReschedulePreview(api: FieldApiClient, programme: Programme, input: JSONObject): JSONObject =
    withContext(Dispatchers.IO) { api.request(programme, "reschedule_preview", input) }

/** What a reschedule asks for: the class, its new date, whether the later classes move with it, and why. */
fun rescheduleEntryInput(classId: Int, date: MutableState<String>, remaining: MutableState<Boolean>, reason: MutableState<String>, remarks: MutableState<String>): JSONObject =
    JSONObject().put("classId", classId).put("newDate", date.value).put("rescheduleRemaining", remaining.value)
        .put("reason", reason.value).put("remarks", remarks.value.trim())
