/*
 * Queues a record for sync after working out its dependencies from the owner's stored records for
 * the programme. Returns the String that saveForSync produces.
 */
package org.obvivio.field

import org.obvivio.field.data.FieldDatabase
import org.obvivio.field.data.NativeQueue
import org.obvivio.field.data.Programme
import org.obvivio.field.data.RecordKind
import org.json.JSONObject

// Re-reads the owner's records so the queued write carries its current dependencies.
fun saveWithDependencies(
    db: FieldDatabase,
    owner: String,
    programme: Programme,
    kind: RecordKind,
    payload: JSONObject,
    correctedId: String?,
    base: String,
): String {
    val fresh = db.records(owner, programme)
    // correctedId may be null, and the same value goes to both the dependency lookup and the save.
    val dependencies = NativeQueue.dependencies(fresh, kind, payload, correctedId)
    // The dependencies are derived from fresh, so changing the read order would queue stale links.
    return db.saveForSync(
        owner, programme, kind, payload, correctedId, base, dependencies
    )
}
