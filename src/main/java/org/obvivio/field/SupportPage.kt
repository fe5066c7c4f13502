/*
 * Builds the Support History page and the floating avatar that opens it. SupportPage keeps all its
 * state in remembered values and shows one of three views, tested in order: the ticket form while
 * form is true, an open ticket while detail holds a "ticket" object, and otherwise the history
 * list. Each button action goes through run, which raises busy to disable the request buttons and
 * turns any exception into the notice. Loads go through liveOrSaved, which fetches from the
 * service and saves a snapshot under a per-programme key, or else falls back to that snapshot.
 * Leaving a view with unsent text takes two presses of Back, through discardForHistory.
 */
package org.obvivio.field

import android.app.Activity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import java.text.DateFormat
import java.util.Date
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.obvivio.field.data.FieldApiClient
import org.obvivio.field.data.FieldDatabase
import org.obvivio.field.data.FieldRecord
import org.obvivio.field.data.Programme
import org.obvivio.field.data.RecordKind

/**
 * Support History: the account's tickets on the service, newest first with more on request, and
 * the tickets saved on this device that the service does not list yet; a ticket opens with its log
 * (older entries on request), the replies waiting to sync and a reply box; the form writes a new
 * ticket with an optional screenshot. Without a connection the saved copies open instead.
 */
@Composable
internal fun SupportPage(
    activity: MainActivity, api: FieldApiClient, db: FieldDatabase, owner: String, programme: Programme, live: Boolean,
    records: List<FieldRecord>, notice: MutableState<String>, onSaved: () -> Unit,
) {
    // The scope outlives each click, so launched actions keep running across recompositions; it is
    // cancelled when the page leaves composition.
    val scope = rememberCoroutineScope()
    // The last history page loaded; its "tickets" array fills the list and its "nextBeforeId"
    // decides whether Load more shows.
    val history = remember { mutableStateOf(JSONObject()) }
    // The open ticket's answer; null, or an answer without a "ticket" object, means the history or
    // the form is showing.
    val detail = remember { mutableStateOf<JSONObject?>(null) }
    val form = remember { mutableStateOf(false) }
    // The saved row that the form or the reply box is changing; null when nothing saved is being
    // edited.
    val editing = remember { mutableStateOf<FieldRecord?>(null) }
    val subject = remember { mutableStateOf("") }
    val messageText = remember { mutableStateOf("") }
    val attachment = remember { mutableStateOf<JSONObject?>(null) }
    val reply = remember { mutableStateOf("") }
    // Set by the first Back press with unsent text, which shows the discard prompt; backToHistory
    // clears it once the page leaves.
    val discardForHistory = remember { mutableStateOf(false) }
    // The epoch-millisecond time of the data shown, live or saved; it stays 0 until something
    // loads, and 0 hides the updated note.
    val cachedAt = remember { mutableLongStateOf(0L) }
    val busy = remember { mutableStateOf(false) }
    val formStart = remember { BringIntoViewRequester() }
    val editor = remember { BringIntoViewRequester() }
    // busy stays true from start to finish, so buttons enabled on !busy can't start a second
    // request meanwhile; an exception is not rethrown but becomes the notice, using a fallback
    // text when it has no message.
    fun run(action: suspend () -> Unit) {
        scope.launch {
            busy.value = true
            try { action() } catch (error: Exception) { notice.value = error.message ?: "Request failed." } finally { busy.value = false }
        }
    }
    // A cachedAt of 0 gives an empty string, so titles show no time; any positive value appends it
    // in the locale's date-time format.
    fun updated() = if (cachedAt.longValue > 0) " · updated ${DateFormat.getDateTimeInstance().format(Date(cachedAt.longValue))}" else ""
    // The row being edited as the database holds it now: it may have synced since it was opened.
    suspend fun freshEdit() = editing.value?.let { row -> withContext(Dispatchers.IO) { db.records(owner, programme).firstOrNull { it.id == row.id } } }
    // A cancelled pick gives a null uri and does nothing; otherwise the import goes through run,
    // so a failure becomes the notice.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> if (uri != null) run { importSupportScreenshot(activity, uri, attachment) } }
    // Derived from detail on each recomposition; the when below and both effects key off it.
    val ticket = detail.value?.optJSONObject("ticket")
    // Read again on the way back and after each save and each step of a sync, so what synced shows:
    // the history, and the open ticket while it stays open.
    LaunchedEffect(owner, programme, records, ticket == null) { if (ticket == null) loadHistoryAction(programme, live, activity, api, db, owner, cachedAt, notice, history) }
    LaunchedEffect(records) {
        // The effect runs on each change of records and returns at once when no ticket is open.
        val id = ticket?.optInt("id") ?: return@LaunchedEffect
        // The answer goes into a throwaway state rather than into detail, so it can be checked
        // before it replaces anything.
        val fresh = mutableStateOf<JSONObject?>(null)
        loadTicketAction(programme, live, activity, api, db, owner, cachedAt, notice, fresh, id)
        // The answer is applied only if the same ticket is still open when the load ends; if the
        // page closed it or opened another meanwhile, the stale answer is dropped instead of
        // reopening it.
        if (detail.value?.optJSONObject("ticket")?.optInt("id") == id) fresh.value?.let { detail.value = it }
    }
    // The page keeps its scroll position: once laid out, an opened form shows from its start, a ticket at its reply box.
    LaunchedEffect(form.value, ticket?.optInt("id")) {
        // Waits one frame so that the form or the reply box is laid out before it is brought into
        // view.
        withFrameNanos {}
        if (form.value) bringFormStartIntoView(formStart) else if (ticket != null) bringEditorIntoView(editor)
    }
    PageColumn {
        when {
            form.value -> {
                // The form counts as unsent when any field has content, including a screenshot on
                // its own.
                val back = backToHistoryFromForm(subject.value.isNotBlank() || messageText.value.isNotBlank() || attachment.value != null, discardForHistory, form, detail, editing, subject, messageText, attachment, reply)
                Box(Modifier.bringIntoViewRequester(formStart)) { SectionTitle(if (editing.value == null) "New ticket" else "Edit ticket", "Tell the support team what went wrong; a screenshot helps.") }
                OutlinedTextField(subject.value, { subject.value = it }, Modifier.fillMaxWidth(), label = { Text("Subject") }, singleLine = true)
                OutlinedTextField(messageText.value, { messageText.value = it }, Modifier.fillMaxWidth(), label = { Text("Message") }, minLines = 4)
                attachment.value?.let { Text("Screenshot: ${it.optString("name")} (${it.optLong("size")} bytes)") }
                OutlinedButton({ pick.launch("image/*") }, enabled = !busy.value) { Text(if (attachment.value == null) "Add screenshot" else "Replace screenshot") }
                // freshEdit is read at send time, so it passes the row as it is after any sync; it
                // is null when no row is being edited or the database no longer has it.
                Button({ run { sendTicket(freshEdit(), onSaved, live, subject, messageText, attachment, db, owner, programme, form, detail, editing, reply, notice) } }, Modifier.fillMaxWidth(), enabled = !busy.value) { Text("Send ticket") }
                BackToHistory(discardForHistory, back)
            }
            ticket != null -> {
                val id = ticket.optInt("id")
                // Here, only the reply box counts as unsent text.
                val back = backToHistoryFromDetail(reply.value.isNotBlank(), discardForHistory, form, detail, editing, subject, messageText, attachment, reply)
                SectionTitle(ticket.optString("subject"), "Ticket #$id · ${ticket.optString("status")}${updated()}")
                // A nextBeforeLogId above 0 means the service has older log entries; 0 or a
                // missing value hides the button.
                if (detail.value!!.optInt("nextBeforeLogId") > 0) OutlinedButton({ run { loadSupportTicket(id, detail, activity, api, programme, cachedAt, db, owner) } }, enabled = !busy.value) { Text("Load older messages") }
                detail.value!!.rows("logs").forEach { log ->
                    SupportCard(log.optString("author"), log.optString("createdAt").replace('T', ' ').take(16), log.optString("message"), log.optString("attachment").ifBlank { null }?.let { "Screenshot: $it" })
                }
                // Lists replies saved on the device that have no server id yet, matched to this
                // ticket by the payload's ticketId.
                records.filter { it.kind == RecordKind.SUPPORT_REPLY && it.serverId.isBlank() && JSONObject(it.payload).optInt("ticketId") == id }.forEach { row ->
                    SupportCard("Your reply", row.state.title, JSONObject(row.payload).optString("message"), row.message.ifBlank { null }) {
                        // Tapping marks this row as the one being edited, loads its text into the
                        // reply box and scrolls there.
                        editing.value = row
                        reply.value = JSONObject(row.payload).optString("message")
                        scope.launch { bringEditorIntoView(editor) }
                    }
                }
                OutlinedTextField(reply.value, { reply.value = it }, Modifier.fillMaxWidth().bringIntoViewRequester(editor), label = { Text("Reply") }, minLines = 3)
                Button({ run { sendSupportReply(db, owner, programme, id, freshEdit(), reply, editing, notice, onSaved) } }, Modifier.fillMaxWidth(), enabled = !busy.value) { Text("Send reply") }
                BackToHistory(discardForHistory, back)
            }
            else -> {
                // Empty when the history has no "tickets" array.
                val listed = history.value.rows("tickets")
                SectionTitle("Support History", "Your tickets to the support team, newest first${updated()}")
                Button({ resetFormAction(subject, messageText, attachment, editing, form) }, Modifier.fillMaxWidth()) { Text("New ticket") }
                // A local ticket shows only until the service lists one whose id, as text, equals
                // its serverId; a blank serverId never matches, because a missing id reads as 0
                // and gives "0", so an unsynced row stays in the list.
                records.filter { row -> row.kind == RecordKind.SUPPORT_TICKET && listed.none { it.optInt("id").toString() == row.serverId } }.forEach { row ->
                    val body = JSONObject(row.payload)
                    SupportCard(body.optString("subject"), row.state.title, body.optString("message"), row.message.ifBlank { null }) {
                        run { openOrReconcileRow(row, activity, owner, onSaved, body, reply, editing, db, programme, detail, cachedAt, live, api, notice, subject, messageText, attachment, form) }
                    }
                }
                listed.forEach { row ->
                    SupportCard(row.optString("subject"), "#${row.optInt("id")} · ${row.optString("status")} · ${row.optString("updatedAt").replace('T', ' ').take(16)}", null, null) {
                        run { openTicketFromJson(row, reply, editing, db, owner, programme, detail, cachedAt, live, activity, api, notice) }
                    }
                }
                // Shows whenever the service lists no tickets, even if unsynced local tickets
                // appear above.
                if (listed.isEmpty()) Text("No tickets yet.")
                // A nextBeforeId above 0 means the service has another page of older tickets.
                if (history.value.optInt("nextBeforeId") > 0) OutlinedButton({ run { loadMoreTickets(history, activity, api, programme, db, owner) } }, Modifier.fillMaxWidth(), enabled = !busy.value) { Text("Load more") }
            }
        }
    }
}

@Composable
private fun SupportCard(title: String, line: String, text: String?, note: String?, open: (() -> Unit)? = null) {
    // Both Surface overloads below share this content.
    val content: @Composable () -> Unit = {
        Column(Modifier.padding(12.dp)) {
            Text(title, fontWeight = FontWeight.Bold, color = navy)
            Text(line, color = Color(0xFF52667A))
            text?.let { Text(it) }
            note?.let { Text(it, color = teal) }
        }
    }
    // Without open the card is a plain Surface with no click handling; with it, the clickable
    // overload is used.
    if (open == null) Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = Color.White, content = content)
    else Surface(open, Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = Color.White, content = content)
}

/** "Back to history"; with text not sent, the page asks first. */
@Composable
private fun BackToHistory(discardForHistory: MutableState<Boolean>, back: () -> Unit) {
    TextButton(back) { Text("Back to history") }
    // The prompt shows only while the flag is set; Discard runs the same back action as the link.
    if (discardForHistory.value) {
        Notice("The text you wrote has not been sent. Discard it?")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(back) { Text("Discard") }
            // Clearing the flag hides the prompt, so the next Back asks again.
            OutlinedButton({ discardForHistory.value = false }) { Text("Keep editing") }
        }
    }
}

/** The support avatar over the pages: dragged, it settles at the nearer side; a tap opens Support History. */
@Composable
internal fun FloatingSupportAvatar(supportOpen: MutableState<Boolean>) {
    // fx and fy are fractions, from 0 to 1, of the room left to move in; the avatar starts at the
    // right edge, 85% of the way down.
    val fx = remember { mutableFloatStateOf(1f) }
    val fy = remember { mutableFloatStateOf(0.85f) }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val side = with(LocalDensity.current) { 64.dp.toPx() }
        // The room to move is the box size less the avatar, floored at 0 on a box smaller than the
        // avatar. For example, 1080 px wide with a 168 px avatar gives maxX 912, and fx 1 places
        // it at x 912.
        val maxX = (constraints.maxWidth - side).coerceAtLeast(0f)
        val maxY = (constraints.maxHeight - side).coerceAtLeast(0f)
        Surface(
            { supportOpen.value = true },
            Modifier.offset { IntOffset((fx.floatValue * maxX).roundToInt(), (fy.floatValue * maxY).roundToInt()) }.size(64.dp).pointerInput(maxX, maxY) { detectAvatarDrag(fx, fy, maxX, maxY) },
            shape = CircleShape, color = teal, shadowElevation = 6.dp,
        ) { Box(contentAlignment = Alignment.Center) { Text("Support", color = Color.White, fontWeight = FontWeight.Bold) } }
    }
}

/** A support call of the Field API; it needs a connection. */
internal suspend fun supportRequest(activity: Activity, api: FieldApiClient, programme: Programme, action: String, body: JSONObject): JSONObject {
    // When offline, require throws with this message, and the notice shows it when the call comes
    // through run.
    require(isOnline(activity)) { "Connect to the internet to load support tickets." }
    // The request blocks, so it runs on the IO dispatcher.
    return withContext(Dispatchers.IO) { api.request(programme, action, body) }
}

/** The first page of the history, saved for offline use; offline, the saved copy. */
internal suspend fun loadHistory(
    programme: Programme, live: Boolean, activity: Activity, api: FieldApiClient, db: FieldDatabase, owner: String,
    cachedAt: MutableLongState, notice: MutableState<String>, history: MutableState<JSONObject>,
) {
    // The history is fetched with an empty body and saved under a key per programme, so each
    // programme keeps its own copy.
    liveOrSaved(programme, live, activity, api, db, owner, cachedAt, notice, "support-history-${programme.name}", "support", JSONObject()) { supportHistorySnapshot(db, owner, programme) }
        ?.let { history.value = it }
}

/** A ticket with the newest page of its log, saved for offline use; offline, the saved copy. */
internal suspend fun loadTicket(
    programme: Programme, live: Boolean, activity: Activity, api: FieldApiClient, db: FieldDatabase, owner: String,
    cachedAt: MutableLongState, notice: MutableState<String>, detail: MutableState<JSONObject?>, id: Int,
) {
    // Each ticket of each programme has its own snapshot key, so opening one ticket offline never
    // shows another ticket's saved copy.
    val key = "support-ticket-${programme.name}-$id"
    liveOrSaved(programme, live, activity, api, db, owner, cachedAt, notice, key, "ticket_details", JSONObject().put("ticketId", id)) { db.snapshot(owner, key) }
        ?.let { detail.value = it }
}

/**
 * [action]'s answer, stamped with its download time and saved under [key]; when the service can't
 * be reached (or the page is not live) the copy [saved] gives, with the reason and the copy's time
 * as the notice; null without one.
 */
private suspend fun liveOrSaved(
    programme: Programme, live: Boolean, activity: Activity, api: FieldApiClient, db: FieldDatabase, owner: String,
    cachedAt: MutableLongState, notice: MutableState<String>, key: String, action: String, body: JSONObject, saved: () -> Pair<String, Long>?,
): JSONObject? {
    // On success the try returns directly, so failure only ever holds the reason live data could
    // not be used.
    val failure = try {
        require(live) { "Sign in to load the latest support tickets." }
        val data = supportRequest(activity, api, programme, action, body)
        // The answer is stamped before saving, so the snapshot carries its own download time in
        // _downloadedAt.
        cachedAt.longValue = System.currentTimeMillis()
        data.put("_downloadedAt", cachedAt.longValue)
        withContext(Dispatchers.IO) { db.snapshot(owner, key, data.toString()) }
        return data
    } catch (error: Exception) {
        error.message ?: "The support service could not be reached."
    }
    // With no saved copy the notice is just the reason, and null leaves the caller's state as it
    // was.
    val copy = withContext(Dispatchers.IO) { saved() } ?: return null.also { notice.value = failure }
    // cachedAt takes the saved copy's time, the pair's second value, so the title's updated note
    // shows when the copy was saved.
    cachedAt.longValue = copy.second
    // For example, a page that is not live and has a saved copy reads "Sign in to load the latest
    // support tickets. Showing the copy saved" followed by the saved time.
    notice.value = "$failure Showing the copy saved ${DateFormat.getDateTimeInstance().format(Date(copy.second))}."
    return JSONObject(copy.first)
}

/** Opens ticket [id]: a reply being written or edited is dropped. */
internal suspend fun openTicket(
    reply: MutableState<String>, editing: MutableState<FieldRecord?>, db: FieldDatabase, owner: String, programme: Programme,
    detail: MutableState<JSONObject?>, cachedAt: MutableLongState, live: Boolean, activity: Activity, api: FieldApiClient,
    notice: MutableState<String>, id: Int,
) {
    // Both are cleared before the load starts, so text and the edited row from the previous ticket
    // don't carry over to this one.
    reply.value = ""
    editing.value = null
    loadTicketAction(programme, live, activity, api, db, owner, cachedAt, notice, detail, id)
}

/** Back to the history; with text not sent ([dirty]) the first call asks, and a second one discards it. */
internal fun backToHistory(
    dirty: Boolean, discardForHistory: MutableState<Boolean>, form: MutableState<Boolean>, detail: MutableState<JSONObject?>,
    editing: MutableState<FieldRecord?>, subject: MutableState<String>, messageText: MutableState<String>,
    attachment: MutableState<JSONObject?>, reply: MutableState<String>,
) {
    // The first call with unsent text only raises the flag and returns; a call made while the flag
    // is set falls through and discards the text.
    if (dirty && !discardForHistory.value) {
        discardForHistory.value = true
        return
    }
    // The flag is cleared, so the prompt does not come back the next time a form or ticket opens.
    discardForHistory.value = false
    returnToHistory(form, detail, editing, subject, messageText, attachment, reply)
}

/** Closes the form and the ticket, with what was typed in them. */
internal fun returnToHistory(
    form: MutableState<Boolean>, detail: MutableState<JSONObject?>, editing: MutableState<FieldRecord?>, subject: MutableState<String>,
    messageText: MutableState<String>, attachment: MutableState<JSONObject?>, reply: MutableState<String>,
) {
    // With form false and detail null the history view shows; ticket then becomes null, which sets
    // off the history reload.
    form.value = false
    detail.value = null
    editing.value = null
    subject.value = ""
    messageText.value = ""
    attachment.value = null
    reply.value = ""
}

/** An empty form for a new ticket. */
internal fun resetForm(subject: MutableState<String>, messageText: MutableState<String>, attachment: MutableState<JSONObject?>, editing: MutableState<FieldRecord?>, form: MutableState<Boolean>) {
    // The fields and editing are cleared before the form opens, so a new ticket never starts with
    // an earlier row's text or that row still marked as being edited.
    subject.value = ""
    messageText.value = ""
    attachment.value = null
    editing.value = null
    form.value = true
}
