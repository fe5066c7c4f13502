/*
 * Builds the field app's root from remembered services and state. The programme and a refresh
 * counter decide who is signed in, and together with sync activity they decide which records are
 * loaded. Page names then route to their screens. Sign-in, sign-out and page actions go through
 * run, which marks the app busy and turns exceptions into the on-screen message. FieldLoginScreen
 * is a plain user name and password form.
 */
package org.obvivio.field

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.obvivio.field.data.FieldApiClient
import org.obvivio.field.data.FieldDatabase
import org.obvivio.field.data.FieldRecord
import org.obvivio.field.data.FieldSessionStore
import org.obvivio.field.data.FieldSyncWorker
import org.obvivio.field.data.LocalVault
import org.obvivio.field.data.Programme
import org.obvivio.field.data.SyncStatus

/**
 * The app's root, shown once RequiredPermissions passes: the sign-in page with its programme
 * choice until the programme has a session, the PIN gate until the activity is unlocked, then the
 * pages by name (SM home: the menu and the dashboard). A page that is not in the app yet says so.
 */
@Composable
fun FieldApp(activity: MainActivity) {
    val scope = rememberCoroutineScope()
    val gateway = remember { ProgramGateway(activity) }
    val fieldSessions = remember { FieldSessionStore(activity) }
    val fieldApi = remember { FieldApiClient(activity, fieldSessions) }
    // Pages are routed by display name; Home is the start page and the target of the Home button.
    val page = remember { mutableStateOf("Home") }
    val message = remember { mutableStateOf("") }
    val supportOpen = remember { mutableStateOf(false) }
    // Bumping this counter re-derives owner and reloads records, because both are keyed on it.
    val refresh = remember { mutableIntStateOf(0) }
    // The programme of the stored sign-in; SM when there is none.
    val programme = remember { mutableStateOf(if (gateway.owner() != null) Programme.SM else fieldSessions.all().firstOrNull()?.programme ?: Programme.SM) }
    // The signed-in account of the programme, null until a session exists.
    val owner = remember(programme.value, refresh.intValue) { if (programme.value == Programme.SM) gateway.owner() else fieldSessions.current(programme.value)?.owner }
    // Without keys this is computed once, true only if no one was signed in at first composition;
    // later changes come from the helpers it is passed to.
    val review = remember { mutableStateOf(owner == null) }
    val busy = remember { mutableStateOf(false) }
    // Created once over the message, support flag and page, then handed to menus and buttons.
    val navigate = remember { NavigateFunction(message, supportOpen, page) }
    val db = remember { FieldDatabase(activity) }
    // DatabaseDisposer is the effect's result, so it runs when FieldApp leaves the composition,
    // since db never changes.
    DisposableEffect(db) { DatabaseDisposer(db) }
    // The programme's saved records, read again after each change and each step of a sync.
    val records = remember { mutableStateOf(emptyList<FieldRecord>()) }
    // Reading the value here recomposes FieldApp on each sync step and feeds the reload key below.
    val syncActivity = SyncStatus.activity.collectAsState().value
    // The load runs on Dispatchers.IO, and no owner gives an empty list; a change in any key
    // cancels a running load and starts a new one.
    LaunchedEffect(owner, programme.value, refresh.intValue, syncActivity) { records.value = owner?.let { withContext(Dispatchers.IO) { loadRecords(db, it, programme) } }.orEmpty() }
    // Sign-in, sign-out and the record pages' actions: a failure shows as the message.
    fun run(action: suspend () -> Unit) {
        // The scope is cancelled when FieldApp leaves the composition, which also cancels any
        // action still running.
        scope.launch {
            busy.value = true
            // A failure without a message shows the fixed text; busy is cleared in finally, so it
            // resets after errors as well.
            try { action() } catch (error: Exception) { message.value = error.message ?: "Request failed." } finally { busy.value = false }
        }
    }
    Surface(Modifier.fillMaxSize(), color = paper) {
        when {
            // With no account, a chip per programme is shown; picking one changes programme and so
            // re-derives owner.
            owner == null -> Column {
                Row(Modifier.fillMaxWidth().padding(start = 16.dp, top = 16.dp, end = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Programme.entries.forEach { FilterChip(programme.value == it, { programme.value = it }, { Text(it.name) }) }
                }
                RoleLoginScreen(message.value, busy.value) { username, password ->
                    // Every sign-in passes the PIN gate of its account.
                    activity.unlocked = false
                    // RunLogin gets the state holders rather than their values, so it can change
                    // programme, review, message and page and bump refresh.
                    run { RunLogin(gateway, username, password, fieldSessions, fieldApi, programme, review, message, supportOpen, page, refresh) }
                }
            }
            // The vault is remembered per owner, so each account gets its own LocalVault; the gate
            // shows the session's full name, else the programme title.
            !activity.unlocked -> RolePinGate(remember(owner) { LocalVault(activity, owner) }, fieldSessions.current(programme.value)?.fullName ?: programme.value.title) { activity.unlocked = true }
            else -> Column(Modifier.fillMaxSize()) {
                Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(programme.value.title, Modifier.weight(1f), fontWeight = FontWeight.Bold, color = navy)
                    // The Home button only appears while another page is shown.
                    if (page.value != "Home") TextButton({ navigate("Home") }) { Text("Home") }
                    // Disabled while any run action is busy, so sign-out cannot overlap a sign-in
                    // or page action.
                    TextButton({ run { RunLogout(gateway, fieldApi, fieldSessions, programme, refresh, review, message, supportOpen, page) } }, enabled = !busy.value) { Text("Sign out") }
                }
                if (message.value.isNotBlank()) Box(Modifier.padding(horizontal = 16.dp)) { Notice(message.value) }
                // Only on Home; the sync status is looked up in the shared activity map under the
                // owner and programme key.
                if (page.value == "Home") SyncStatusPanel(records.value, isOnline(activity), !review.value, syncActivity[SyncStatus.key(owner, programme.value)]) { navigate("Sync") }
                when {
                    // Checked before the page cases, so an open support flag covers any page;
                    // after a support action a sync is scheduled and refresh is bumped to reload.
                    page.value == "Support History" || supportOpen.value -> SupportPage(activity, fieldApi, db, owner, programme.value, !review.value, records.value, message) { FieldSyncWorker.schedule(activity); refresh.intValue++ }
                    // For SM, Home shows the menu followed by the dashboard; other programmes get
                    // the training workspace on Home.
                    page.value == "Home" && programme.value == Programme.SM -> {
                        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) { SmMenu(navigate) }
                        SmDashboard(navigate)
                    }
                    page.value == "Home" -> NativeTrainingWorkspace(activity, db, fieldApi, owner, programme.value, records.value, message, refresh, ::run)
                    page.value == "Dashboard" -> SmDashboard(navigate)
                    page.value == "Live Drill Standby" -> NativeSmDrillScreen(activity, gateway)
                    page.value == "Program Locations" -> ProgramLocationsPage(activity, gateway, db, owner)
                    page.value == "Program Proposals" -> ProgramProposalsPage(activity, db, fieldApi, owner, !review.value, records.value, refresh)
                    page.value == "My Ledger" -> MyLedgerPage(activity, db, fieldApi, owner, !review.value)
                    // The sync check gets the same state holders as the pages, so it reads and
                    // updates the current records, message and refresh.
                    page.value in recordPages -> RecordPages(activity, db, owner, !review.value, programme, records.value, refresh, message, supportOpen, page, ::run) {
                        RunSyncCheck(!review.value, fieldSessions, programme, fieldApi, gateway, activity, records, db, owner, message, refresh)
                    }
                    page.value in liveClassPages -> LiveClassPages(activity, gateway, fieldApi, owner, page, message, supportOpen, busy.value, records.value, { refresh.intValue++ }) { run(it) }
                    page.value == "Change Password" -> SmWebScreen(activity, gateway, page.value)
                    else -> Box(Modifier.padding(16.dp)) { Notice("${page.value} is not available yet.") }
                }
            }
        }
        // The support avatar floats over the pages once signed in and unlocked, but is hidden
        // while support is open or its history page is shown.
        if (owner != null && activity.unlocked && !supportOpen.value && page.value != "Support History") FloatingSupportAvatar(supportOpen)
    }
}

/**
 * A standalone sign-in form whose fields are remembered only while it stays in the composition.
 */
@Composable
fun FieldLoginScreen(message: String, busy: Boolean, submit: (String, String) -> Unit) {
    val username = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    PageColumn {
        SectionTitle("Sign in", "Use the user name and password of your programme account.")
        OutlinedTextField(username.value, { username.value = it }, Modifier.fillMaxWidth(), label = { Text("User name") }, singleLine = true)
        OutlinedTextField(password.value, { password.value = it }, Modifier.fillMaxWidth(), label = { Text("Password") }, singleLine = true, visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password))
        // Only the user name is trimmed, and the password goes as typed; isNotBlank already blocks
        // a name made only of spaces.
        Button({ submit(username.value.trim(), password.value) }, Modifier.fillMaxWidth(), enabled = !busy && username.value.isNotBlank() && password.value.isNotBlank()) { Text(if (busy) "Signing in…" else "Sign in") }
        if (message.isNotBlank()) Text(message)
    }
}
