/*
 * Validates a finished location entry, queues it for upload and clears the editor. The checks run
 * in order: field completeness, a present GPS fix, fix accuracy, then the uncertainty flag. The
 * first failure throws, and nothing is stored. After the IO save, a sync worker is scheduled, and
 * then the fields are reset and persisted.
 */
package org.obvivio.field

import android.app.Activity
import androidx.compose.runtime.MutableState
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.obvivio.field.data.CaptureFix
import org.obvivio.field.data.FieldDatabase
import org.obvivio.field.data.FieldSyncWorker
import org.obvivio.field.data.Programme

internal suspend fun submitLocation(
    activity: Activity,
    onSaved: () -> Unit,
    message: (String) -> Unit,
    venue: MutableState<String>,
    district: MutableState<Pair<Int, String>?>,
    place: MutableState<String>,
    village: MutableState<String>,
    address: MutableState<String>,
    photo: MutableState<String>,
    fix: MutableState<CaptureFix?>,
    uncertain: MutableState<Boolean>,
    db: FieldDatabase,
    owner: String,
    programme: Programme,
    draftId: MutableState<String?>
) {
    // The address needs at least five characters and the venue at most 200, so a four-character
    // address fails with this message.
    require(
        venue.value.isNotBlank() &&
            venue.value.length <= 200 &&
            district.value != null &&
            place.value.isNotBlank() &&
            village.value.isNotBlank() &&
            address.value.length >= 5 &&
            photo.value.isNotBlank()
    ) {
        "Complete all venue details, district and photo."
    }
    val captured = fix.value ?: error("Capture precise GPS at the venue.")
    // Accuracy must lie in (0, 100]. Zero and 100.5 are rejected, while exactly 100 passes.
    require(captured.accuracy > 0f && captured.accuracy <= 100f) { "GPS accuracy must be within 100 metres." }
    // This is checked after the GPS checks, so a missing fix is reported first.
    require(!uncertain.value) { "Verify the earlier legacy submission before queueing this venue." }
    // Epoch milliseconds become an ISO-8601 instant string, so 0 becomes 1970-01-01T00:00:00Z.
    val payload = buildPayload(
        venue,
        district,
        place,
        village,
        address,
        photo,
        uncertain,
        fix
    )
        .put("capturedAt", Instant.ofEpochMilli(captured.capturedAt).toString())
    // The photo and the uncertainty flag are not sent with the queued request.
    payload.remove("locationPhoto")
    payload.remove("uncertain")
    // The photo and draft id still reach saveLocationRequest through their state objects rather
    // than through the payload.
    withContext(Dispatchers.IO) { saveLocationRequest(activity, payload, db, owner, programme, photo, draftId) }
    FieldSyncWorker.schedule(activity)
    // The reset runs only after the save and scheduling return normally, so any exception leaves
    // the entry in the editor. uncertain is left as is, since the check above already proved it
    // false.
    draftId.value = null
    venue.value = ""
    address.value = ""
    place.value = ""
    village.value = ""
    photo.value = ""
    fix.value = null
    district.value = null
    // Persists the cleared fields together with the null draft id.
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
    message("Program location saved on this device. It will sync automatically when connected.")
}
