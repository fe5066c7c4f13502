/*
 * Sends pending field records when the app is live, then reports the counts and bumps the refresh
 * counter. Outside live mode it only says that records stay on the device. An SM account with no
 * field session gets one exchanged before syncing.
 */
package org.obvivio.field

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.obvivio.field.data.FieldApiClient
import org.obvivio.field.data.FieldDatabase
import org.obvivio.field.data.FieldRecord
import org.obvivio.field.data.FieldSessionStore
import org.obvivio.field.data.Programme

suspend fun RunSyncCheck(
    live: Boolean,
    fieldSessions: FieldSessionStore,
    programme: MutableState<Programme>,
    fieldApi: FieldApiClient,
    gateway: ProgramGateway,
    activity: MainActivity,
    records: MutableState<List<FieldRecord>>,
    db: FieldDatabase,
    owner: String,
    message: MutableState<String>,
    refresh: MutableIntState
) {
    // Returns before any IO, so no exchange, sync or refresh happens.
    if (!live) {
        message.value = "Review records stay on this device and are never uploaded."
        return
    }
    // An SM account without a field session needs one before records can be synced.
    if (programme.value == Programme.SM && fieldSessions.current(programme.value) == null) {
        withContext(Dispatchers.IO) { exchangeSmSession(fieldApi, gateway) }
    }
    // For example, 3 synced and 1 needing review gives "Sync checked: 3 sent, 1 need review."
    val result = withContext(Dispatchers.IO) { syncRecords(activity, records, db, owner) }
    message.value = "Sync checked: ${result.synced} sent, ${result.needsReview} need review."
    // Bumped only after a sync check completes.
    refresh.intValue++
}
