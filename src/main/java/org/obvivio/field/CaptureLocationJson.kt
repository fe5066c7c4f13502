/*
 * Turns a GPS fix taken through the activity into a JSON location payload for a programme.
 */
package org.obvivio.field

import android.app.Activity
import org.obvivio.field.data.Programme
import org.json.JSONObject

suspend fun Programme.captureLocationJson(activity: Activity): JSONObject {
    // EPEP skips the GPS call and gets an empty object.
    if (this == Programme.EPEP) return JSONObject()
    val fix = activity.captureGps()
    return JSONObject()
        .put("latitude", fix.latitude)
        .put("longitude", fix.longitude)
        .put("accuracyMeters", fix.accuracy)
}
