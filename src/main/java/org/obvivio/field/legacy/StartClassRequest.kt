/*
 * Sends the start-class call for the class's batch and day, with the location fix and verified
 * selfie, returning the JSON reply.
 */
package org.obvivio.field.legacy

import org.json.JSONObject

internal suspend fun startClassRequest(
    api: ApiClient,
    item: SmClass,
    fix: GeoFix,
    verifiedSelfie: StartSelfieEvidence,
): JSONObject = api.startClass(item.batchId, item.day, fix, verifiedSelfie)
