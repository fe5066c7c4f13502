/*
 * Turns each class row into JSON in list order and stores the array text as the owner's "classes"
 * snapshot.
 */
package org.obvivio.field

import org.obvivio.field.data.ClassSummary
import org.obvivio.field.data.FieldDatabase
import org.json.JSONArray

private suspend fun saveClassesSnapshot(database: FieldDatabase, owner: String, rows: List<ClassSummary>) {
    val array = JSONArray()
    rows.forEach { array.put(it.json()) }
    database.snapshot(owner, "classes", array.toString())
}
