package org.obvivio.field

import android.app.Activity
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import org.obvivio.field.data.FieldApiClient
import org.obvivio.field.data.FieldDatabase
import org.json.JSONObject

/**
 * Loads a single row through the same load as downloadAllClasses, but without its online check and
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
) = load(activity, classDetails, api, db, owner, current, detail, downloaded, row)
