/*
 * Loads each class row of the chosen batch in turn, then opens the summary page. The batch is
 * published before any loading starts. Each class goes through loadSmClass with the shared state,
 * and a failure on one class is recorded in message without stopping the others.
 */
package org.obvivio.field

import android.app.Activity
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CancellationException
import org.obvivio.field.data.FieldApiClient
import org.obvivio.field.data.FieldDatabase
import org.json.JSONObject

internal class BatchClassLoader(
    private val batchValue: JSONObject,
    private val batch: MutableState<JSONObject?>,
    private val overview: MutableState<JSONObject?>,
    private val activity: Activity,
    private val classDetails: SnapshotStateMap<Int, JSONObject>,
    private val api: FieldApiClient,
    private val db: FieldDatabase,
    private val owner: String,
    private val current: MutableState<JSONObject?>,
    private val detail: MutableState<JSONObject?>,
    private val downloaded: MutableLongState,
    private val message: MutableState<String>,
    private val page: MutableState<String>
) {
    suspend operator fun invoke() {
        batch.value = batchValue
        // optInt returns 0 for a missing key, so class rows without batchId match a batch whose id
        // is missing or 0.
        rows(overview.value, "classes").filter { it.optInt("batchId") == batchValue.optInt("id") }
            .forEach {
                try {
                    loadSmClass(activity, classDetails, api, db, owner, current, detail, downloaded, it)
                } catch (e: CancellationException) {
                    // Rethrown so that cancelling the coroutine stops the loop instead of being
                    // caught below as an ordinary failure.
                    throw e
                } catch (e: Exception) {
                    // Each failure overwrites message, so only the last failure's text remains.
                    message.value = e.message.orEmpty()
                }
            }
        // Reached even when some classes failed to load, but not once cancelled.
        page.value = "summary"
    }
}
