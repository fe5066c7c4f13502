/*
 * Opens a single class row: it picks the row's batch from the overview, loads the class through
 * loadSmClass, then switches the page to the class view.
 */
package org.obvivio.field

import android.app.Activity
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import org.obvivio.field.data.FieldApiClient
import org.obvivio.field.data.FieldDatabase
import org.json.JSONObject

internal class ClassRowLoader(
    private val row: JSONObject,
    private val overview: MutableState<JSONObject?>,
    private val batch: MutableState<JSONObject?>,
    private val activity: Activity,
    private val classDetails: SnapshotStateMap<Int, JSONObject>,
    private val api: FieldApiClient,
    private val db: FieldDatabase,
    private val owner: String,
    private val current: MutableState<JSONObject?>,
    private val detail: MutableState<JSONObject?>,
    private val downloaded: MutableLongState,
    private val page: MutableState<String>
) {
    suspend operator fun invoke() {
        // first throws NoSuchElementException when no batch id matches, and a missing batchId is
        // read as 0.
        batch.value = rows(overview.value, "batches").first { it.optInt("id") == row.optInt("batchId") }
        loadSmClass(activity, classDetails, api, db, owner, current, detail, downloaded, row)
        // Reached only when loading succeeds; an exception leaves page unchanged, though batch is
        // already set.
        page.value = "classes"
    }
}
