/*
 * Fetches details for each given class from the API, one at a time on the IO dispatcher, saves
 * each as an owner-scoped snapshot, then reports the count.
 */
package org.obvivio.field

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.obvivio.field.data.FieldApiClient
import org.obvivio.field.data.FieldDatabase
import org.obvivio.field.data.Programme
import org.json.JSONObject

private suspend fun downloadClasses(
    classes: List<JSONObject>,
    api: FieldApiClient,
    programme: Programme,
    db: FieldDatabase,
    owner: String,
    message: MutableState<String>,
) {
    var count = 0
    classes.forEach { row ->
        val id = row.number("classId", "id")
        val snapshot = withContext(Dispatchers.IO) {
            api.request(
                programme,
                "class_details",
                JSONObject()
                    .put("classId", id)
                    .put("batchId", row.optInt("batchId")),
            )
        }
        withContext(Dispatchers.IO) { db.snapshot(owner, "native-class-$id", snapshot.toString()) }
        // Counted only after the save returns; any thrown error ends the loop and skips the final
        // message.
        count++
    }
    message.value = "Downloaded $count classes, participant lists and training forms for offline use."
}
