/*
 * Queues an evidence payload as an EVIDENCE record through queue, together with the screen state
 * and a previous revision value.
 */
package org.obvivio.field

import android.app.Activity
import androidx.compose.runtime.MutableState
import org.obvivio.field.data.FieldDatabase
import org.obvivio.field.data.RecordKind
import org.json.JSONObject

internal class EvidenceSaveAction(
    private val activity: Activity,
    private val onSaved: () -> Unit,
    private val current: MutableState<JSONObject?>,
    private val detail: MutableState<JSONObject?>,
    private val db: FieldDatabase,
    private val owner: String,
    private val message: MutableState<String>
) {
    suspend operator fun invoke(payload: JSONObject) {
        // Signed attendance is queued against the evidence revision currently shown in the detail.
        val previous = if (payload.optString("evidenceType") == "SignedAttendance") {
            // The type check is case-sensitive; a null detail or one without evidenceRevision
            // yields an empty string, the same value every other evidence type passes.
            detail.value?.optString("evidenceRevision").orEmpty()
        } else ""
        queue(activity, onSaved, current, detail, db, owner, message, RecordKind.EVIDENCE, payload, previous)
    }
}
