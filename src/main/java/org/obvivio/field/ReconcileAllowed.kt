/*
 * Asks the database whether the owner may reconcile the row's id.
 */
package org.obvivio.field

import org.obvivio.field.data.FieldDatabase
import org.obvivio.field.data.FieldRecord

private fun reconcileAllowed(db: FieldDatabase, owner: String, row: FieldRecord): Boolean {
    return db.canReconcile(owner, row.id)
}
