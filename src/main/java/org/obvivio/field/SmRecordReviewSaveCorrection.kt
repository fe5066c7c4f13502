/*
 * Queues a corrected SM record for sync on the IO dispatcher once the stored copy is confirmed to
 * still need review, and returns the string from saveForSync.
 */
package org.obvivio.field

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.obvivio.field.data.DeliveryState
import org.obvivio.field.data.FieldDatabase
import org.obvivio.field.data.FieldRecord
import org.obvivio.field.data.NativeQueue
import org.obvivio.field.data.Programme
import org.json.JSONObject

internal suspend fun saveCorrection(
    db: FieldDatabase,
    owner: String,
    item: FieldRecord,
    updated: JSONObject,
    serverRecord: JSONObject?
): String = withContext(Dispatchers.IO) {
    val current = db.records(owner, Programme.SM)
    // single throws if no record, or more than one, in the owner's SM list has this id.
    val local = current.single { it.id == item.id }
    require(local.state == DeliveryState.NEEDS_REVIEW) {
        "This record is no longer awaiting correction. Return to Sync for its current status."
    }
    // A null serverRecord or a missing key gives an empty revision.
    val revision = serverRecord?.optString("serverRevision").orEmpty()
    // Dependencies come from the list read above, matching this save.
    db.saveForSync(owner, Programme.SM, item.kind, updated, item.id, revision, NativeQueue.dependencies(current, item.kind, updated, item.id))
}
