/*
 * Queues a media deletion payload as a MEDIA_DELETE record through queue, with the same screen
 * state that the evidence save uses.
 */
package org.obvivio.field

import android.app.Activity
import androidx.compose.runtime.MutableState
import org.obvivio.field.data.FieldDatabase
import org.obvivio.field.data.RecordKind
import org.json.JSONObject

internal class MediaDeleteAction(
    private val activity: Activity,
    private val onSaved: () -> Unit,
    private val current: MutableState<JSONObject?>,
    private val detail: MutableState<JSONObject?>,
    private val db: FieldDatabase,
    private val owner: String,
    private val message: MutableState<String>
) {
    suspend operator fun invoke(payload: JSONObject) {
        // Unlike EvidenceSaveAction, this passes no previous revision, so queue's default for that
        // last parameter applies.
        queue(activity, onSaved, current, detail, db, owner, message, RecordKind.MEDIA_DELETE, payload)
    }
}
