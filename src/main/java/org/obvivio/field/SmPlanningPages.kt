/*
 * Loads the SM planning workspace and drives the Program Proposals and My Ledger pages from it.
 * smPlanningWorkspaceLoad fetches through the Field API when live and online, stores the response
 * as an owner's snapshot and shows what storage then holds, so online and offline views read the
 * same copy. ProgramProposalsPage keeps one set of form states. smPlanningWorkspacePopulate fills
 * them from a catalogue row or a saved record, and save writes them through saveProposal before
 * scheduling sync and closing the form. launchWork wraps each action with the busy flag and error
 * notice; the proposals page also bumps refresh after each action that succeeds.
 */
package org.obvivio.field

import android.app.Activity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.ReceiptLong
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.obvivio.field.data.DeliveryState
import org.obvivio.field.data.FieldApiClient
import org.obvivio.field.data.FieldDatabase
import org.obvivio.field.data.FieldRecord
import org.obvivio.field.data.FieldSyncWorker
import org.obvivio.field.data.Programme
import org.obvivio.field.data.RecordKind

/**
 * The SM planning workspace into [catalog]: the programmes, the account's locations and proposals
 * and, for [ledger], its ledger rows. In live mode and online it is read from the Field API (naming
 * [id], the proposal being opened) and kept on this device; otherwise the copy kept last is shown.
 * [cachedAt] is when the shown copy was read from the service.
 */
internal suspend fun smPlanningWorkspaceLoad(
    live: Boolean,
    ledger: Boolean,
    activity: Activity?,
    api: FieldApiClient?,
    catalog: MutableState<JSONObject?>,
    db: FieldDatabase,
    owner: String,
    cachedAt: MutableLongState,
    notice: MutableState<String>,
    id: Int = 0,
) {
    // Separate snapshot keys keep the ledger copy and the planning copy from overwriting each
    // other.
    val key = if (ledger) "sm-ledger" else "sm-planning"
    // service is null when not live, when there is no activity or when offline. Then only the
    // stored copy is read.
    val service = api?.takeIf { live && activity != null && isOnline(activity) }
    // The fetched response is stored first and the snapshot is then read back, so the shown copy
    // and its time come from storage in both cases. The result of the store call is not used.
    val copy = withContext(Dispatchers.IO) {
        service?.let { db.snapshot(owner, key, it.request(Programme.SM, "sm_planning", JSONObject().put("ledger", ledger).put("proposalId", id)).toString()) }
        db.snapshot(owner, key)
    } ?: throw IllegalStateException("Connect to the internet to download this page.")
    // copy.first is the stored JSON text and copy.second the stored time, which becomes cachedAt.
    catalog.value = JSONObject(copy.first)
    cachedAt.longValue = copy.second
    // A successful fetch clears any earlier offline notice.
    notice.value = if (service != null) "" else "Showing the copy saved on this device. Connect to refresh it."
}

/**
 * Opens the proposal form on [row], a proposal of the catalogue or the payload of [record], one
 * saved on this device: its id (the server's once synced), programme, location, start date and
 * participants, and the revision it is based on, the catalogue's current one where it holds it.
 */
internal fun smPlanningWorkspacePopulate(
    proposalId: MutableIntState,
    catalog: MutableState<JSONObject?>,
    programId: MutableIntState,
    locationId: MutableIntState,
    dateFrom: MutableState<String>,
    participants: MutableState<String>,
    baseRevision: MutableState<String>,
    notice: MutableState<String>,
    editing: MutableState<FieldRecord?>,
    form: MutableState<Boolean>,
    row: JSONObject,
    record: FieldRecord? = null,
) {
    // A saved record's id wins over the row's. optInt gives 0 for a missing key, so populating
    // from JSONObject() yields 0, the new-proposal case.
    proposalId.intValue = record?.let(::smPlanningWorkspaceResolvedId) ?: row.optInt("id")
    // A missing key gives 0 or an empty string, so a new proposal starts with no programme or
    // location selected and empty text fields.
    programId.intValue = row.optInt("programId")
    locationId.intValue = row.optInt("trainingCentreId")
    dateFrom.value = row.optString("dateFrom")
    participants.value = row.optString("expectedParticipants")
    // The catalogue's revision for the same id is preferred over the row's. For example, a saved
    // payload naming revision "3" for proposal 12, while the catalogue lists "5" for it, sets "5".
    baseRevision.value = rows(catalog.value, "proposals").firstOrNull { it.optInt("id") == proposalId.intValue }?.optString("serverRevision")
        ?: row.optString("serverRevision")
    // Shows the saved record's delivery message, or clears the notice when there is none.
    notice.value = record?.message.orEmpty()
    editing.value = record
    form.value = true
}

/** The server's id of a saved proposal once it has one, else the id its payload names (0: new). */
internal fun smPlanningWorkspaceResolvedId(record: FieldRecord): Int =
    record.serverId.toIntOrNull() ?: JSONObject(record.payload).optInt("proposalId")

/** Runs [action] in [scope] with [busy] set; a failure's message shows as [message]. */
internal fun launchWork(scope: CoroutineScope, busy: MutableState<Boolean>, message: MutableState<String>, action: suspend () -> Unit) {
    // Runs in the composition's scope, so leaving the page cancels the work.
    scope.launch {
        busy.value = true
        // Clearing first removes an error left by the previous action.
        message.value = ""
        // An exception with no message shows "Request failed.". finally resets busy on success and
        // on failure.
        try { action() } catch (error: Exception) { message.value = error.message ?: "Request failed." } finally { busy.value = false }
    }
}

/**
 * Program Proposals (SM): the account's proposals from the planning workspace, edit one that may
 * still change, start a new one, save or submit it for sync (on a location of the service or one
 * still on its way from this device), and the proposals saved on this device.
 */
@Composable
fun ProgramProposalsPage(activity: MainActivity, db: FieldDatabase, api: FieldApiClient, owner: String, live: Boolean, records: List<FieldRecord>, refresh: MutableIntState) {
    // The form states are remembered here and shared by populate, save and Cancel.
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val notice = remember { mutableStateOf("") }
    val catalog = remember { mutableStateOf<JSONObject?>(null) }
    val cachedAt = remember { mutableLongStateOf(0L) }
    val proposalId = remember { mutableIntStateOf(0) }
    val programId = remember { mutableIntStateOf(0) }
    val locationId = remember { mutableIntStateOf(0) }
    val dateFrom = remember { mutableStateOf("") }
    val participants = remember { mutableStateOf("") }
    val baseRevision = remember { mutableStateOf("") }
    val editing = remember { mutableStateOf<FieldRecord?>(null) }
    val form = remember { mutableStateOf(false) }
    val saved = records.filter { it.kind == RecordKind.PROGRAM_PROPOSAL }
    // Venues submitted on this device and not yet synced, offered by negative ids.
    val localLocations = records.filter { it.kind == RecordKind.LOCATION && it.state != DeliveryState.SYNCED && it.state != DeliveryState.LOCAL_ONLY }
        .mapIndexed { index, record -> -(index + 1) to record }.toMap()
    // The saved records are read again after each action.
    fun run(action: suspend () -> Unit) = launchWork(scope, busy, notice) {
        // Refresh is bumped only when the action returns. A failure skips it.
        action()
        refresh.intValue++
    }
    fun save(submit: Boolean) = run {
        // localLocations goes with locationId, so a negative id picked for a device-only venue
        // reaches saveProposal together with the records it indexes.
        withContext(Dispatchers.IO) { saveProposal(db, owner, localLocations, submit, editing, proposalId, cachedAt, locationId, baseRevision, programId, dateFrom, participants) }
        FieldSyncWorker.schedule(activity)
        // The form closes and editing clears only after the save succeeded. On failure the form
        // stays open with its values.
        form.value = false
        editing.value = null
        notice.value = "Proposal ${if (submit) "submitted" else "saved"} on this device. It will sync automatically when connected."
    }
    // Keyed on Unit, so the planning copy loads once each time the page enters composition.
    LaunchedEffect(Unit) { run { reloadSmPlanningWorkspace(live, false, activity, api, catalog, db, owner, cachedAt, notice) } }
    PageColumn {
        SmSectionHeader("Program Proposals", Icons.Outlined.FolderOpen)
        if (notice.value.isNotBlank()) Notice(notice.value)
        if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (form.value) SmCard {
            // Zero means a new proposal.
            Text(if (proposalId.intValue > 0) "Proposal ${proposalId.intValue}" else "New proposal", fontWeight = FontWeight.Bold)
            // Chip values are ids as text, turned back with toInt. A programId of 0 selects no
            // chip unless an option has id 0.
            SmChoice("Programme", rows(catalog.value, "programs").map { it.getInt("id").toString() to it.getString("name") }, programId.intValue.toString(), !busy.value) { programId.intValue = it.toInt() }
            // Device-only venues are added after the service's locations with ids -1, -2… in the
            // order of the records list. Those ids therefore hold only against the current list.
            SmChoice("Location", rows(catalog.value, "locations").map { it.getInt("id").toString() to it.getString("name") } +
                localLocations.map { (id, record) -> id.toString() to "${JSONObject(record.payload).optString("name")} (on this device)" }, locationId.intValue.toString(), !busy.value) { locationId.intValue = it.toInt() }
            OutlinedTextField(dateFrom.value, { dateFrom.value = it }, Modifier.fillMaxWidth(), label = { Text("Start date (YYYY-MM-DD)") }, singleLine = true)
            OutlinedTextField(participants.value, { participants.value = it }, Modifier.fillMaxWidth(), label = { Text("Expected participants") }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton({ save(false) }, enabled = !busy.value) { Text("Save proposal") }
                Button({ save(true) }, enabled = !busy.value) { Text("Submit proposal") }
            }
            // Cancel leaves the field values in place. The next populate overwrites them.
            TextButton({ form.value = false; editing.value = null }) { Text("Cancel") }
        } else Button({ smPlanningWorkspacePopulate(proposalId, catalog, programId, locationId, dateFrom, participants, baseRevision, notice, editing, form, JSONObject()) }, Modifier.fillMaxWidth(), enabled = catalog.value != null) {
            Text("New proposal")
        }
        Row {
            Text("Proposals", Modifier.weight(1f), fontWeight = FontWeight.Bold)
            TextButton({ run { reloadSmPlanningWorkspace(live, false, activity, api, catalog, db, owner, cachedAt, notice) } }, enabled = !busy.value) { Text("Refresh") }
        }
        rows(catalog.value, "proposals").forEach { row ->
            SmCard {
                Text("${row.optString("programName")} · ${row.optString("locationName")}", fontWeight = FontWeight.Bold)
                Text("From ${row.optString("dateFrom")} · ${row.optInt("expectedParticipants")} participants · ${row.optString("status")}")
                // optBoolean is false for a missing key, so only rows marked canEdit offer Edit.
                if (row.optBoolean("canEdit")) TextButton({
                    run { beginProposalEdit(saved, row, live, false, activity, api, catalog, db, owner, cachedAt, notice, proposalId, programId, locationId, dateFrom, participants, baseRevision, editing, form) }
                }, enabled = !busy.value) { Text("Edit") }
            }
        }
        // Only saved proposals not yet synced are listed here.
        val pending = saved.filter { it.state != DeliveryState.SYNCED }
        if (pending.isNotEmpty()) Text("Saved on this device", fontWeight = FontWeight.Bold)
        pending.forEach { record ->
            val payload = JSONObject(record.payload)
            SmCard {
                /**
                 * The programme name is looked up in the catalogue by the payload's programId.
                 * With no match, or no catalogue, it shows "No programme".
                 */
                Text(rows(catalog.value, "programs").firstOrNull { it.optInt("id") == payload.optInt("programId") }?.optString("name") ?: "No programme", fontWeight = FontWeight.Bold)
                /**
                 * The Submitted or Saved label comes from the payload's submit flag, not from the
                 * delivery state.
                 */
                Text("From ${payload.optString("dateFrom")} · ${if (payload.optBoolean("submit")) "Submitted" else "Saved"} · ${record.state.title}")
                if (record.message.isNotBlank()) Text(record.message)
                TextButton({
                    // Opening goes through saveSmPlanningRecord with an empty callback and the
                    // same form states the edit path fills.
                    run { saveSmPlanningRecord(activity, owner, record, payload, {}, db, notice, live, false, api, catalog, cachedAt, proposalId, programId, locationId, dateFrom, participants, baseRevision, editing, form) }
                }, enabled = !busy.value) { Text("Open") }
            }
        }
    }
}

/** My Ledger (SM): the account's ledger rows from the planning workspace, refreshed on request. */
@Composable
fun MyLedgerPage(activity: MainActivity, db: FieldDatabase, api: FieldApiClient, owner: String, live: Boolean) {
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val notice = remember { mutableStateOf("") }
    val catalog = remember { mutableStateOf<JSONObject?>(null) }
    val cachedAt = remember { mutableLongStateOf(0L) }
    // One lambda serves both the first load and the Refresh button. It passes ledger = true, so it
    // reads the sm-ledger copy.
    val load = { launchWork(scope, busy, notice) { reloadSmPlanningWorkspace(live, true, activity, api, catalog, db, owner, cachedAt, notice) } }
    LaunchedEffect(Unit) { load() }
    PageColumn {
        SmSectionHeader("My Ledger", Icons.Outlined.ReceiptLong)
        if (notice.value.isNotBlank()) Notice(notice.value)
        if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        val ledger = rows(catalog.value, "ledger")
        // The empty message appears only once a catalogue exists, so it is not shown while the
        // first load runs or after it fails with no stored copy.
        if (catalog.value != null && ledger.isEmpty()) Text("No ledger entries yet.")
        ledger.forEach { SmLedgerCard(it) }
        TextButton(load, enabled = !busy.value) { Text("Refresh") }
    }
}
