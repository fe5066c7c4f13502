/*
 * Downloads every listed class for offline use, stopping first when the device is offline; each
 * row goes in order through loadSmClass, so the last row ends as the current class.
 */
package org.obvivio.field

import android.app.Activity
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import org.obvivio.field.data.FieldApiClient
import org.obvivio.field.data.FieldDatabase
import org.json.JSONObject

suspend fun downloadAllClasses(
    activity: Activity,
    rows: List<JSONObject>,
    classDetails: SnapshotStateMap<Int, JSONObject>,
    api: FieldApiClient,
    db: FieldDatabase,
    owner: String,
    current: MutableState<JSONObject?>,
    detail: MutableState<JSONObject?>,
    downloaded: MutableLongState,
    message: MutableState<String>,
) {
    // Throws IllegalArgumentException with this text before any request is made.
    require(isOnline(activity)) { "Connect to download this programme." }
    // If one row fails, the loop stops there, and copies saved for earlier rows stay saved.
    rows.forEach { loadSmClass(activity, classDetails, api, db, owner, current, detail, downloaded, it) }
    // Reached only after every row has loaded.
    message.value = "Classes, participant forms and configuration downloaded for offline use."
}
