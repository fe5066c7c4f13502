/*
 * Saves the current form payload on the device as a draft, then queues background sync, bumps a
 * refresh counter and returns to Home. The message shown there depends on whether the app is live
 * or in the review workspace.
 */
package org.obvivio.field

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.obvivio.field.data.FieldDatabase
import org.obvivio.field.data.FieldRecord
import org.obvivio.field.data.FieldSyncWorker
import org.obvivio.field.data.Programme
import org.obvivio.field.data.RecordKind
import org.json.JSONObject

internal class SaveDraftAction(
	private val activity: MainActivity,
	private val live: Boolean,
	private val database: FieldDatabase,
	private val owner: String,
	private val payload: JSONObject,
	private val programme: androidx.compose.runtime.MutableState<Programme>,
	private val selectedKind: androidx.compose.runtime.MutableState<RecordKind>,
	private val editing: androidx.compose.runtime.MutableState<FieldRecord?>,
	private val refresh: androidx.compose.runtime.MutableIntState,
	private val message: androidx.compose.runtime.MutableState<String>,
	private val supportOpen: androidx.compose.runtime.MutableState<Boolean>,
	private val page: androidx.compose.runtime.MutableState<String>,
) : suspend () -> Unit {

	override suspend operator fun invoke() {
        withContext(Dispatchers.IO) {
            // The write runs on the IO dispatcher. When nothing is being edited the id is null;
            // otherwise the edited record's id is passed to save.
            database.save(owner, programme.value, selectedKind.value, payload, editing.value?.id)
        }
        FieldSyncWorker.schedule(activity)
        // Observers of this counter see it change and can reload records.
        refresh.intValue += 1
        navigate(message, supportOpen, page, "Home")
        // This is set after navigate because navigate clears the message, so reversing the two
        // steps would erase this notice.
        message.value = if (live)
            "Draft saved on this device. Open it from Sync to select its assigned class or submit the training location online."
        else
            "Saved offline in the review workspace. No server data was changed."
	}
}
