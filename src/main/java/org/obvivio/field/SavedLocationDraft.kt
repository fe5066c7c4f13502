/*
 * Loads a venue for the location editor. With no draft, it restores the saved editor snapshot, or
 * returns null if there is none. If that snapshot's record has already synced, it overwrites the
 * snapshot with an empty object and returns an empty object. With a draft, it rereads the stored
 * record and checks that it is an unsynced SM location owned by this owner with no pending
 * receipt. If the payload has no photo data URL, it rebuilds one from the first attachment.
 */
package org.obvivio.field

import android.app.Activity
import android.util.Base64
import org.obvivio.field.data.DeliveryState
import org.obvivio.field.data.FieldAttachmentStore
import org.obvivio.field.data.FieldDatabase
import org.obvivio.field.data.FieldRecord
import org.obvivio.field.data.Programme
import org.obvivio.field.data.RecordKind
import org.json.JSONObject

internal suspend fun savedLocationDraft(
    draft: FieldRecord?,
    db: FieldDatabase,
    owner: String,
    programme: Programme,
    activity: Activity,
): JSONObject? {
    if (draft == null) {
        // An editor snapshot of a venue that has since synced is cleared and not restored.
        return db.snapshot(owner, "location-editor")?.let { JSONObject(it.first) }?.also { editor ->
            val draftId = editor.optString("recordId")
            if (draftId.isNotBlank()) {
                val syncedDraft = db.records(owner, programme).any {
                    it.id == draftId && it.kind == RecordKind.LOCATION && it.state == DeliveryState.SYNCED
                }
                if (syncedDraft) {
                    db.snapshot(owner, "location-editor", "{}")
                    return JSONObject()
                }
            }
        }
    }
    // singleOrNull gives null for zero or several matches, and both cases are reported as
    // unavailable.
    val current = db.records(owner, programme).singleOrNull { it.id == draft.id }
        ?: error("This saved venue is no longer available.")
    require(current.owner == owner && current.programme == Programme.SM &&
        current.kind == RecordKind.LOCATION && current.state != DeliveryState.SYNCED) {
        "Choose an unsubmitted location draft belonging to this SM account."
    }
    require(!db.canReconcile(owner, current.id)) {
        "Check this pending location receipt in Sync before editing."
    }
    // The payload gets the same recordId key that is read from editor snapshots above.
    val payload = JSONObject(current.payload).also { it.put("recordId", current.id) }
    if (payload.optString("locationPhoto").isNullOrBlank()) {
        // Only the first attachment is read, and its bytes are always labelled as JPEG.
        payload.optJSONArray("attachments")?.optJSONObject(0)?.let { attachment ->
            val value = FieldAttachmentStore(activity).open(attachment).use { it.readBytes() }
            payload.put("locationPhoto", "data:image/jpeg;base64,${Base64.encodeToString(value, Base64.NO_WRAP)}")
        }
    }
    return payload
}
