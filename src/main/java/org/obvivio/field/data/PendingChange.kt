package org.obvivio.field.data

import org.json.JSONArray
import org.json.JSONObject

/** A single pending JSON request together with its attachments. */
data class PendingChange(
    val owner: String,
    val programme: Programme,
    val recordId: String,
    val revision: Int,
    val request: JSONObject,
    val attachments: JSONArray,
    val attempt: Int,
    val leaseToken: String,
)
