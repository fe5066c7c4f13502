/*
 * Gives the post-save refresh its own entry point by passing all eight arguments, unchanged and in
 * order, to refresh.
 */
package org.obvivio.field

import android.app.Activity
import androidx.compose.runtime.MutableState
import org.obvivio.field.data.FieldDatabase
import org.obvivio.field.data.FieldRecord
import org.json.JSONObject

/**
 * The expression body returns whatever refresh returns.
 */
internal suspend fun refreshAfterSave(
    activity: Activity, db: FieldDatabase, owner: String, item: FieldRecord,
    uncertainState: MutableState<Boolean>, originalState: JSONObject, detailState: MutableState<JSONObject>,
    loadedState: MutableState<Boolean>
) = refresh(activity, db, owner, item, uncertainState, originalState, detailState, loadedState)
