package org.obvivio.field

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.obvivio.field.data.FieldApiClient
import org.obvivio.field.data.Programme
import org.json.JSONObject

/**
 * Runs on the IO dispatcher so callers on the main thread are not blocked.
 */
private suspend fun fetchReschedulePreview(api: FieldApiClient, programme: Programme, input: JSONObject): JSONObject =
    withContext(Dispatchers.IO) { api.request(programme, "reschedule_preview", input) }
