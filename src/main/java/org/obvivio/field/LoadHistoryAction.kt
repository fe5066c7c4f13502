/*
 * Forwards a history load to loadHistory, passing every argument through unchanged and in the same
 * order, so the caller gets its result and its writes to the passed state holders.
 */
package org.obvivio.field

import android.app.Activity

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import org.obvivio.field.data.FieldApiClient
import org.obvivio.field.data.FieldDatabase
import org.obvivio.field.data.Programme
import org.json.JSONObject

internal suspend fun loadHistoryAction(
    programme: Programme,
    live: Boolean,
    activity: Activity,
    api: FieldApiClient,
    db: FieldDatabase,
    owner: String,
    cachedAt: MutableLongState,
    notice: MutableState<String>,
    history: MutableState<JSONObject>,
) = loadHistory(programme, live, activity, api, db, owner, cachedAt, notice, history)
