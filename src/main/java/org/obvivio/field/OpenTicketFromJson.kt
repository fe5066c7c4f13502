/*
 * Opens a ticket given as JSON by reading its id and passing it, with every other argument
 * unchanged, to openTicket.
 */
package org.obvivio.field

import android.app.Activity

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import org.obvivio.field.data.FieldApiClient
import org.obvivio.field.data.FieldDatabase
import org.obvivio.field.data.FieldRecord
import org.obvivio.field.data.Programme
import org.json.JSONObject

/**
 * getInt throws a JSONException when id is missing or cannot be read as an int, so the ticket
 * object must carry one.
 */
internal suspend fun openTicketFromJson(
    ticket: JSONObject,
    reply: MutableState<String>,
    editing: MutableState<FieldRecord?>,
    db: FieldDatabase,
    owner: String,
    programme: Programme,
    detail: MutableState<JSONObject?>,
    cachedAt: MutableLongState,
    live: Boolean,
    activity: Activity,
    api: FieldApiClient,
    notice: MutableState<String>,
) = openTicket(reply, editing, db, owner, programme, detail, cachedAt, live, activity, api, notice, ticket.getInt("id"))
