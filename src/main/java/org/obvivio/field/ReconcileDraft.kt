/*
 * Reconciles one draft by id through a SyncEngine built from the activity, shows the returned
 * text, then calls onSaved.
 */
package org.obvivio.field

import android.app.Activity
import org.obvivio.field.data.FieldRecord
import org.obvivio.field.data.SyncEngine

internal suspend fun reconcileDraft(
    message: (String) -> Unit,
    activity: Activity,
    owner: String,
    draft: FieldRecord,
    onSaved: () -> Unit
) {
    message(SyncEngine(activity).reconcile(owner, draft.id))
    onSaved()
}
