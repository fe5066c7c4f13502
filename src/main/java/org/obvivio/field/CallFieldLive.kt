package org.obvivio.field

import org.json.JSONObject
import org.obvivio.field.data.FieldApiClient
import org.obvivio.field.data.Programme

/** One call of the live service for the class being broadcast: the ids go with every action. */
suspend fun callFieldLive(api: FieldApiClient, programme: Programme, action: String, body: JSONObject, batchId: Int, day: Int, classId: Int): JSONObject =
    api.requestWithIds(programme, action, body, batchId, day, classId)
