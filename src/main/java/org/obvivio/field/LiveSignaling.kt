package org.obvivio.field

import org.json.JSONObject

/**
 * Callers depend only on JSON in and JSON out, whatever the transport.
 */
interface LiveSignaling {
    /** Sends a JSON body to a signaling action and returns the JSON reply. */
    suspend fun call(action: String, body: JSONObject): JSONObject
}
