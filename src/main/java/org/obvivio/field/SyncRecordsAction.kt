/*
 * Marks each record in the held list for retry in the database, then runs a sync through the sync
 * engine and returns its summary.
 */
package org.obvivio.field

import kotlinx.coroutines.CoroutineScope
import org.obvivio.field.data.FieldDatabase
import org.obvivio.field.data.FieldRecord
import org.obvivio.field.data.SyncEngine
import org.obvivio.field.data.SyncSummary

private class SyncRecordsAction(
	private val activity: MainActivity,
	private val records: androidx.compose.runtime.MutableState<List<FieldRecord>>,
	private val database: FieldDatabase,
	private val owner: String,
) : suspend (CoroutineScope) -> SyncSummary {

	override suspend operator fun invoke(scope: CoroutineScope): SyncSummary {
        // The list is read from state at call time, so an empty list goes straight to sync.
        records.value
            .forEach { database.retry(owner, it.id) }
        return SyncEngine(activity).sync()
	}
}

internal suspend fun CoroutineScope.syncRecords(activity: MainActivity, records: androidx.compose.runtime.MutableState<List<FieldRecord>>, database: FieldDatabase, owner: String): SyncSummary =
	SyncRecordsAction(activity, records, database, owner)(this)
