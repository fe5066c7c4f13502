/*
 * Validates a support reply and saves it on the IO dispatcher. It then clears the reply and
 * editing states, calls onSaved and posts a notice.
 */
package org.obvivio.field

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.obvivio.field.data.FieldDatabase
import org.obvivio.field.data.FieldRecord
import org.obvivio.field.data.Programme

internal suspend fun sendSupportReply(
    db: FieldDatabase,
    owner: String,
    programme: Programme,
    ticketId: Int,
    freshEdit: FieldRecord?,
    replyState: MutableState<String>,
    editingState: MutableState<FieldRecord?>,
    noticeState: MutableState<String>,
    onSaved: () -> Unit,
) {
    // A non-positive ticket id or a blank reply throws IllegalArgumentException with the prompt
    // text, and nothing is saved.
    require(ticketId > 0 && replyState.value.isNotBlank()) { "Write your reply first." }
    withContext(Dispatchers.IO) { saveSupportReply(db, owner, programme, ticketId, freshEdit, replyState) }
    // Clearing happens only after the save returns, so a failed save keeps the typed reply.
    replyState.value = ""
    editingState.value = null
    onSaved()
    noticeState.value = "Reply saved. It will sync automatically."
}
