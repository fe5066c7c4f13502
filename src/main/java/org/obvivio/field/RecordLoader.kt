/*
 * Returns the database records for one owner and the programme the state holds at call time.
 */
package org.obvivio.field

import androidx.compose.runtime.MutableState
import org.obvivio.field.data.FieldDatabase
import org.obvivio.field.data.FieldRecord
import org.obvivio.field.data.Programme

internal fun loadRecords(
    db: FieldDatabase,
    owner: String,
    programme: MutableState<Programme>
): List<FieldRecord> = db.records(owner, programme.value)
