/*
 * Turns the editor's photo data URL into a stored attachment, attaches it to the location request
 * and queues the request for sync.
 */
package org.obvivio.field

import android.app.Activity
import androidx.compose.runtime.MutableState
import org.obvivio.field.data.FieldAttachmentStore
import org.obvivio.field.data.FieldDatabase
import org.obvivio.field.data.Programme
import org.obvivio.field.data.RecordKind
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun saveLocationRequest(
    activity: Activity,
    request: JSONObject,
    db: FieldDatabase,
    owner: String,
    programme: Programme,
    photo: MutableState<String>,
    draftId: MutableState<String?>,
): String {
    val attachment = FieldAttachmentStore(activity).fromDataUrl(
        photo.value,
        "LocationPhoto",
        "venue.jpg",
    )
    // JSONObject.put replaces any earlier attachments key, so the request carries only this photo.
    request.put("attachments", JSONArray().put(attachment))
    // draftId.value is null when no draft is being edited.
    return db.saveForSync(owner, programme, RecordKind.LOCATION, request, draftId.value)
}
