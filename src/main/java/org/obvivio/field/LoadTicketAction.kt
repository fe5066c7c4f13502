/*
 * Forwards a single-ticket load to loadTicket, passing every argument through unchanged and in the
 * same order, with the ticket id last and the nullable detail holder handed on as received.
 */
package org.obvivio.field

import android.app.Activity

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import org.obvivio.field.data.FieldApiClient
import org.obvivio.field.data.FieldDatabase
import org.obvivio.field.data.Programme
import org.json.JSONObject

internal suspend fun loadTicketAction(
    programme: Programme,
    live: Boolean,
    activity: Activity,
    api: FieldApiClient,
    db: FieldDatabase,
    owner: String,
    cachedAt: MutableLongState,
    notice: MutableState<String>,
    detail: MutableState<JSONObject?>,
    id: Int,
) = loadTicket(programme, live, activity, api, db, owner, cachedAt, notice, detail, id)
