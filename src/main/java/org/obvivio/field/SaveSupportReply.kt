/*
 * Builds a support-reply payload from the ticket id and the trimmed reply text. It saves this for
 * sync under the owner and programme and returns the database's string result.
 */
package org.obvivio.field

import androidx.compose.runtime.MutableState
import org.obvivio.field.data.FieldDatabase
import org.obvivio.field.data.FieldRecord
import org.obvivio.field.data.Programme
import org.obvivio.field.data.RecordKind
import org.json.JSONObject

internal fun saveSupportReply(
    db: FieldDatabase,
    owner: String,
    programme: Programme,
    ticketId: Int,
    freshEdit: FieldRecord?,
    replyState: MutableState<String>,
): String {
    // The edited record's id is passed last. It is null when nothing is being edited.
    return db.saveForSync(
        owner,
        programme,
        RecordKind.SUPPORT_REPLY,
        JSONObject()
            .put("ticketId", ticketId)
            .put("message", replyState.value.trim()),
        freshEdit?.id,
    )
}
