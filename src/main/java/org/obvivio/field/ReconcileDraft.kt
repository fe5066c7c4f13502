package org.obvivio.field

import android.app.Activity
import org.obvivio.field.data.FieldRecord
import org.obvivio.field.data.SyncEngine

internal suspend fun reconcileDraft(
    message: (String) -> Unit,
    activity: Activity,
    owner: String,
    initialDraft: FieldRecord,
    onSaved: () -> Unit
) {
    val engine = SyncEngine(activity)
    val draftId = initialDraft.id
    // Shows whatever text reconcile returns, then calls onSaved regardless of that text.
    message(engine.reconcile(owner, draftId))
    onSaved()
}
