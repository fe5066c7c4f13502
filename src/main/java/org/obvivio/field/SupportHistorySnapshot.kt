/*
 * Fetches the owner's snapshot under a key built from the programme's name.
 */
package org.obvivio.field

import org.obvivio.field.data.FieldDatabase
import org.obvivio.field.data.Programme

internal fun supportHistorySnapshot(db: FieldDatabase, owner: String, programme: Programme): Pair<String, Long>? =
    db.snapshot(owner, "support-history-${programme.name}")
