package org.obvivio.field

import android.app.Activity
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.obvivio.field.data.FieldApiClient
import org.obvivio.field.data.FieldDatabase
import org.obvivio.field.data.Programme
import org.json.JSONObject

/**
 * Loads a single row through the same loadSmClass as downloadAllClasses, but without its online check and
 * without setting a message.
 */
suspend fun downloadClass(
    row: JSONObject,
    activity: Activity,
    classDetails: SnapshotStateMap<Int, JSONObject>,
    api: FieldApiClient,
    db: FieldDatabase,
    owner: String,
    current: MutableState<JSONObject?>,
    detail: MutableState<JSONObject?>,
    downloaded: MutableLongState,
) = loadSmClass(activity, classDetails, api, db, owner, current, detail, downloaded, row)

/**
 * Loads the class of [row] from the Field API (its participant forms and configuration) and keeps
 * a copy for offline use; offline, the copy loads. It becomes the current class.
 */
suspend fun loadSmClass(
    activity: Activity,
    classDetails: SnapshotStateMap<Int, JSONObject>,
    api: FieldApiClient,
    db: FieldDatabase,
    owner: String,
    current: MutableState<JSONObject?>,
    detail: MutableState<JSONObject?>,
    downloaded: MutableLongState,
    row: JSONObject,
) {
    val id = row.number("classId", "id")
    val (value, savedAt) = withContext(Dispatchers.IO) {
        if (!isOnline(activity)) db.snapshot(owner, "native-class-$id") ?: throw IllegalStateException("This class is not downloaded. Connect to open it.")
        else api.request(Programme.SM, "class_details", JSONObject().put("classId", id).put("batchId", row.optInt("batchId"))).toString()
            .also { db.snapshot(owner, "native-class-$id", it) } to System.currentTimeMillis()
    }
    classDetails[id] = JSONObject(value)
    current.value = row
    detail.value = classDetails[id]
    downloaded.longValue = savedAt
}
