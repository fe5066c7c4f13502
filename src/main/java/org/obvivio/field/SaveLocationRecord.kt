/*
 * Writes the location editor's fields to the database as a LOCATION record for the owner and
 * programme, and returns the id that db.save gives back.
 */
package org.obvivio.field

import androidx.compose.runtime.MutableState
import org.obvivio.field.data.CaptureFix
import org.obvivio.field.data.FieldDatabase
import org.obvivio.field.data.Programme
import org.obvivio.field.data.RecordKind

/**
 * Reads draftId.value but never sets it, so callers must store the returned id themselves.
 */
internal suspend fun saveLocationRecord(
    db: FieldDatabase,
    owner: String,
    programme: Programme,
    venue: MutableState<String>,
    district: MutableState<Pair<Int, String>?>,
    place: MutableState<String>,
    village: MutableState<String>,
    address: MutableState<String>,
    photo: MutableState<String>,
    uncertain: MutableState<Boolean>,
    fix: MutableState<CaptureFix?>,
    draftId: MutableState<String?>
): String = db.save(
    owner,
    programme,
    RecordKind.LOCATION,
    buildPayload(venue, district, place, village, address, photo, uncertain, fix),
    draftId.value
)
