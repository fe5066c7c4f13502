/*
 * Validates a support ticket and saves it locally, either queued for sync or kept on the device,
 * then resets the form and shows a notice; each require throws IllegalArgumentException before
 * anything is written.
 */
package org.obvivio.field

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.obvivio.field.data.DeliveryState
import org.obvivio.field.data.FieldDatabase
import org.obvivio.field.data.FieldRecord
import org.obvivio.field.data.Programme
import org.obvivio.field.data.RecordKind
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun sendTicket(
    freshEdit: FieldRecord?, onSaved: () -> Unit, live: Boolean,
    subject: MutableState<String>, messageText: MutableState<String>,
    attachment: MutableState<JSONObject?>,
    db: FieldDatabase, owner: String, programme: Programme,
    form: MutableState<Boolean>, detail: MutableState<JSONObject?>,
    editing: MutableState<FieldRecord?>,
    reply: MutableState<String>, notice: MutableState<String>
) {
    // Whitespace-only fields fail here.
    require(subject.value.isNotBlank() && messageText.value.isNotBlank()) {
        "Enter a subject and message."
    }
    val payload = JSONObject()
        .put("subject", subject.value.trim())
        .put("message", messageText.value.trim())
    // The single attachment becomes a one-element array, and the key is left out when there is
    // none.
    attachment.value?.let { payload.put("attachments", JSONArray().put(it)) }
    // A null freshEdit means a new ticket, and an already synced one cannot be overwritten.
    require(freshEdit == null || freshEdit.state != DeliveryState.SYNCED) { "This ticket has already been sent. Open it from history to add a reply." }
    withContext(Dispatchers.IO) {
        // freshEdit?.id is null for a new ticket.
        if (live) db.saveForSync(owner, programme, RecordKind.SUPPORT_TICKET, payload, freshEdit?.id)
        else db.save(owner, programme, RecordKind.SUPPORT_TICKET, payload, freshEdit?.id)
    }
    // Runs only after the save returns without throwing.
    onSaved()
    returnToHistory(form, detail, editing, subject, messageText, attachment, reply)
    notice.value = if (live) "Ticket saved. It will sync automatically." else "Review ticket saved on this device."
}
