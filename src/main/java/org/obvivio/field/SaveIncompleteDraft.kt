/*
 * Saves the location editor's current fields as a draft even when they are incomplete, and needs
 * only a non-blank venue. The record is written on the IO dispatcher. Its returned id is kept in
 * draftId, the editor state is persisted, and only then do the callbacks run.
 */
package org.obvivio.field

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.obvivio.field.data.CaptureFix
import org.obvivio.field.data.FieldDatabase
import org.obvivio.field.data.Programme

internal suspend fun saveIncompleteDraft(
    onSaved: () -> Unit,
    message: (String) -> Unit,
    venue: MutableState<String>,
    db: FieldDatabase,
    owner: String,
    programme: Programme,
    district: MutableState<Pair<Int, String>?>,
    place: MutableState<String>,
    village: MutableState<String>,
    address: MutableState<String>,
    photo: MutableState<String>,
    uncertain: MutableState<Boolean>,
    fix: MutableState<CaptureFix?>,
    draftId: MutableState<String?>
) {
    // This is the only check, and require throws IllegalArgumentException with this text, so a
    // blank venue stores nothing.
    require(venue.value.isNotBlank()) { "Enter a venue name." }
    val id = withContext(Dispatchers.IO) {
        saveLocationRecord(
            db,
            owner,
            programme,
            venue,
            district,
            place,
            village,
            address,
            photo,
            uncertain,
            fix,
            draftId
        )
    }
    // Keeps the returned id so the next save passes it to db.save as the draft id.
    draftId.value = id
    // Runs after the id is assigned, so the persisted editor state carries the draft id.
    persistEditor(
        venue,
        address,
        place,
        village,
        photo,
        district,
        uncertain,
        draftId,
        fix,
        db,
        owner
    )
    onSaved()
    message("Incomplete venue draft saved on this device.")
}
