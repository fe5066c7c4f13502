/*
 * Reads the owner's stored "classes" snapshot, a string and number pair, or null.
 */
package org.obvivio.field

import org.obvivio.field.data.FieldDatabase

private suspend fun loadCachedClasses(database: FieldDatabase, owner: String): Pair<String, Long>? = database.snapshot(owner, "classes")
