/*
 * Adds batch, day and class ids to a request body, then sends it.
 */
package org.obvivio.field

import org.obvivio.field.data.FieldApiClient
import org.obvivio.field.data.Programme
import org.json.JSONObject

/**
 * The caller's body object is changed in place, since JSONObject.put returns that same object.
 */
suspend fun FieldApiClient.requestWithIds(
    programme: Programme,
    action: String,
    body: JSONObject,
    batchId: Int,
    day: Int,
    classId: Int
): JSONObject = request(
    programme,
    action,
    body.put("batchId", batchId).put("day", day).put("classId", classId)
)
