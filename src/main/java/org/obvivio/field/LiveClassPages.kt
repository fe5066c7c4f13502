/*
 * Drives the SM Live Class pages from the one string in page: the overview, a batch summary, the
 * class page and the live broadcast. State that several pages share is held here in remembered
 * Compose state. That state is the financial year, the overview JSON, the open batch, offline
 * class details by class id, the current row and the service's ClassSummary for it. It is handed
 * to loader functions that run through the caller's run wrapper. ClassOperations shows what can be
 * done with the selected class; its onChanged callback stores a changed summary here and fetches
 * the workspace again.
 */
package org.obvivio.field

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MenuBook
import androidx.compose.material.icons.outlined.Podcasts
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.core.content.FileProvider
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.obvivio.field.data.CaptureFix
import org.obvivio.field.data.ClassSummary
import org.obvivio.field.data.FieldApiClient
import org.obvivio.field.data.FieldDatabase
import org.obvivio.field.data.FieldRecord
import org.obvivio.field.data.Selfie
import org.obvivio.field.legacy.ApiException

/** The page names of Live Class: the overview, a batch's summary, the class page (by two names) and its broadcast. */
val liveClassPages = listOf("Live Class", "summary", "classes", "Class", "Live Stream")

/**
 * SM Live Class: the class overview of a financial year, refreshed on opening, with its download
 * for offline use; a batch's summary ("Manage batch"), whose classes are then kept offline; the
 * class page, opened from the overview ("classes") or from a batch's summary ("Class"), with the
 * class evidence of its details ([records] are the SM records; [onSaved] runs after a save), and the
 * class's live broadcast ("Live Stream"), which continues to the class page.
 */
@Composable
fun LiveClassPages(
    activity: MainActivity,
    gateway: ProgramGateway,
    api: FieldApiClient,
    owner: String,
    page: MutableState<String>,
    message: MutableState<String>,
    supportOpen: MutableState<Boolean>,
    busy: Boolean,
    records: List<FieldRecord>,
    onSaved: () -> Unit,
    run: (suspend () -> Unit) -> Unit,
) {
    // Passed to the loaders, the download and SmMedia; it is remembered for as long as these pages
    // stay composed.
    val db = remember { FieldDatabase(activity) }
    // Starts at 0 and is replaced by the year picked in SmBatchList before reloadWorkspace runs.
    val financialYear = remember { mutableIntStateOf(0) }
    val overview = remember { mutableStateOf<JSONObject?>(null) }
    val batch = remember { mutableStateOf<JSONObject?>(null) }
    // Keyed by row.number("classId", "id"). A key being present is what marks a class as having an
    // offline copy in the summary list and shows its participant count and evidence on the class
    // page.
    val classDetails = remember { mutableStateMapOf<Int, JSONObject>() }
    val current = remember { mutableStateOf<JSONObject?>(null) }
    val detail = remember { mutableStateOf<JSONObject?>(null) }
    val downloaded = remember { mutableLongStateOf(0L) }
    // The class page shows ClassOperations only when this matches the current row's batch and day,
    // and Live Stream needs it to be non-null.
    val selected = remember { mutableStateOf<ClassSummary?>(null) }
    // Keyed on Unit, so the workspace is fetched once each time these pages enter composition.
    LaunchedEffect(Unit) { run { refreshWorkspace(activity, gateway, financialYear, db, owner, overview, message, batch) } }
    // The class opened from the overview, and after each refresh, is read again from the service.
    LaunchedEffect(page.value, current.value, overview.value) {
        val row = current.value
        // Only the overview-opened "classes" page reloads here; the batch summary's "Class" page
        // gets its summary from SelectClassAction. The effect restarts whenever page, row or
        // overview changes, for example when a refresh replaces overview.
        if (page.value == "classes" && row != null) run { loadControlSummary(gateway, row, selected) }
    }
    val open = batch.value
    val chosen = selected.value
    // The broadcast replaces the whole page instead of sitting inside PageColumn. With no summary
    // selected, "Live Stream" falls through to the class branch. Its first callback returns to
    // "Class" and the second to "Home".
    if (page.value == "Live Stream" && chosen != null) return NativeSmLiveScreen(activity, gateway, chosen.batchId, chosen.day, { navigate(message, supportOpen, page, "Class") }, { navigate(message, supportOpen, page, "Home") })
    PageColumn {
        when {
            page.value == "Live Class" -> {
                // A missing overview is drawn as an empty JSONObject, so the list renders before
                // the first fetch completes.
                SmBatchList(overview.value ?: JSONObject(), busy, { year ->
                    financialYear.intValue = year
                    // The year is set first, so reloadWorkspace reads the chosen one from
                    // financialYear.
                    run { reloadWorkspace(activity, gateway, financialYear, db, owner, overview, message, batch) }
                }, { run { BatchClassLoader(it, batch, overview, activity, classDetails, api, db, owner, current, detail, downloaded, message, page)() } }) {
                    run { ClassRowLoader(it, overview, batch, activity, classDetails, api, db, owner, current, detail, downloaded, page)() }
                }
                // Disabled until an overview exists; it takes every class row of the overview, not
                // just one batch's.
                Button({ run { downloadAllClasses(activity, rows(overview.value, "classes"), classDetails, api, db, owner, current, detail, downloaded, message) } }, Modifier.fillMaxWidth(), enabled = !busy && overview.value != null) { Text("Download for offline") }
            }
            // Needs a batch; when none is set, "summary" falls to the class branch below.
            page.value == "summary" && open != null -> {
                SmSectionHeader(open.optString("title"), Icons.Outlined.MenuBook)
                Text("${open.optString("programme")} · ${open.optString("venue")} · ${open.optString("status")}")
                Text("${open.optInt("completed")} of ${open.optInt("total")} classes completed · ${open.optInt("participants")} participants")
                // Classes are matched to the batch by id; for example, batch id 7 keeps only rows
                // whose batchId is 7.
                rows(overview.value, "classes").filter { it.optInt("batchId") == open.optInt("id") }.forEach { row ->
                    OutlinedButton({
                        current.value = row
                        // number tries classId, then id, then gives 0, so a row with neither looks
                        // up key 0.
                        detail.value = classDetails[row.number("classId", "id")]
                        // current and detail are set before the summary is fetched, so the class
                        // page has its row while SelectClassAction runs.
                        run { SelectClassAction(gateway, row.optInt("batchId"), row.optInt("day"), selected, message, supportOpen, page)() }
                    }, Modifier.fillMaxWidth(), enabled = !busy) {
                        Text("Class ${row.optInt("day")} · ${row.optString("date")} · ${row.optString("status")}" + if (row.number("classId", "id") in classDetails) " · offline copy" else "")
                    }
                }
                TextButton({ navigate(message, supportOpen, page, "Live Class") }) { Text("Back to overview") }
            }
            else -> current.value?.let { row ->
                SmSectionHeader("Class ${row.optInt("day")} · ${row.optString("date")}", Icons.Outlined.Podcasts)
                // The participant count comes only from the offline copy; without one this line is
                // not shown.
                classDetails[row.number("classId", "id")]?.let { Text("${rows(it, "participants").size} participants on the class form (offline copy).") }
                // A summary left over from another class is ignored: the operations appear only
                // when both batch and day match the row.
                selected.value?.takeIf { it.batchId == row.optInt("batchId") && it.day == row.optInt("day") }?.let { summary ->
                    ClassOperations(activity, gateway, summary, busy, run, message, { navigate(message, supportOpen, page, "Live Class") }, {
                        // Passed as onUpdated, which runs after the original controls' callback
                        // clears the outside-tolerance flag.
                        run { refreshThenShowClasses(activity, gateway, financialYear, db, owner, overview, message, batch, page) }
                    }) { changed ->
                        selected.value = changed
                        // The changed summary is stored before the refresh, so the operations show
                        // it at once while the overview is fetched again.
                        run { refreshWorkspace(activity, gateway, financialYear, db, owner, overview, message, batch) }
                    }
                    OutlinedButton({ navigate(message, supportOpen, page, "Live Stream") }, Modifier.fillMaxWidth(), enabled = !busy) { Text("Live Stream") }
                }
                // The class evidence of the class's details: saved here, it syncs to the service.
                classDetails[row.number("classId", "id")]?.let {
                    // paidLocked comes from the overview row, not from the summary; save and
                    // delete are bound as function references.
                    SmMedia(activity, db, owner, it, records, row.optBoolean("paidLocked"), EvidenceSaveAction(activity, onSaved, current, detail, db, owner, message)::invoke,
                        MediaDeleteAction(activity, onSaved, current, detail, db, owner, message)::invoke)
                }
            }
        }
    }
}

/**
 * What may be done with a class now: a GPS fix, the selfie where the class asks for one, start;
 * the signature and remarks, end; complete the batch; read the class again. Below them, the
 * original SM controls: the location override after a start or end refused as outside the venue's
 * tolerance, and Go to Class Management.
 */
@Composable
private fun ClassOperations(
    activity: MainActivity,
    gateway: ProgramGateway,
    summary: ClassSummary,
    busy: Boolean,
    run: (suspend () -> Unit) -> Unit,
    message: MutableState<String>,
    back: () -> Unit,
    onUpdated: () -> Unit,
    onChanged: (ClassSummary) -> Unit,
) {
    // Keyed on the summary object, so each new summary from the parent resets this local copy that
    // submit and refresh update.
    val current = remember(summary) { mutableStateOf(summary) }
    // This and the states below are keyed on batch and day. Moving to another class drops its fix,
    // selfie, remarks, signature and override flag, while a fresh summary of the same class keeps
    // them.
    val fix = remember(summary.batchId, summary.day) { mutableStateOf<CaptureFix?>(null) }
    // Starts true, so the action buttons work before any status refresh; refreshPermissions
    // receives it, and it gates start, end and complete.
    val verified = remember(summary.batchId, summary.day) { mutableStateOf(true) }
    val selfie = remember(summary.batchId, summary.day) { mutableStateOf<Selfie?>(null) }
    val remarks = remember(summary.batchId, summary.day) { mutableStateOf("") }
    val signature = remember(summary.batchId, summary.day) { SignaturePad() }
    val outsideTolerance = remember(summary.batchId, summary.day) { mutableStateOf(false) }
    // rememberSaveable keeps the file name across activity recreation, so the camera result still
    // finds the file it was told to write.
    val selfieName = rememberSaveable { "selfie-${UUID.randomUUID()}.jpg" }
    // Creates the camera folder in the cache when it is missing; the camera app writes the file
    // through the FileProvider URI below.
    val selfieFile = remember(selfieName) { File(File(activity.cacheDir, "camera").apply { mkdirs() }, selfieName) }
    val takeSelfie = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { taken ->
        if (taken) run {
            // Compressed on the IO dispatcher, then the raw file is deleted; a cancelled shot
            // leaves any previous selfie in place.
            val photo = withContext(Dispatchers.IO) { selfieFile.compressedPhoto() }
            selfieFile.delete()
            // No face detector here: the count is that of the persons the class asks the photo to show.
            selfie.value = Selfie(photo, summary.faceCount, false, UUID.randomUUID().toString())
            message.value = "Selfie captured."
        }
    }
    // Every action goes through this wrapper so that a refusal can set the override flag; the
    // error is rethrown so run still sees it.
    fun submit(action: String) = run {
        try {
            submitClassOperation(activity, action, signature, { message.value = it }, fix, verified, gateway, current, selfie, remarks, onChanged, summary)
            // Success clears the override left by an earlier refusal.
            outsideTolerance.value = false
        } catch (error: IllegalStateException) {
            // The flag turns on only when an IllegalStateException has an ApiException cause whose
            // code ends in _LOCATION_OUTSIDE_TOLERANCE. Any other IllegalStateException turns it
            // off, and other exception types leave it unchanged.
            outsideTolerance.value = (error.cause as? ApiException)?.code.orEmpty().endsWith("_LOCATION_OUTSIDE_TOLERANCE")
            throw error
        }
    }
    val state = current.value
    // Start, end and complete need an idle page and a verified status; GPS capture and refresh
    // need only an idle page.
    val enabled = !busy && verified.value
    Text("${state.title} · ${state.venue} · ${state.status}")
    if (state.hint.isNotBlank()) Text(state.hint)
    if (state.paidLocked) Text("Paid / Locked", color = SmRed)
    OutlinedButton({ run { captureGpsAccuracy(activity, fix, message) } }, Modifier.fillMaxWidth(), enabled = !busy) { Text("Capture GPS") }
    if (state.canStart) {
        // Shown only when the class can start and asks for a selfie.
        if (state.selfieRequired) OutlinedButton({ takeSelfie.launch(FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", selfieFile)) }, Modifier.fillMaxWidth(), enabled = !busy) {
            // A faceCount of 1 reads "person" and any other count reads "persons", for example
            // "Take selfie (3 persons)".
            Text(if (selfie.value == null) "Take selfie (${state.faceCount} ${if (state.faceCount == 1) "person" else "persons"})" else "Retake selfie")
        }
        Button({ submit("start") }, Modifier.fillMaxWidth(), enabled = enabled) { Text("Start class") }
    }
    if (state.canEnd) {
        Text("Signature")
        signature.Pad()
        TextButton({ signature.clear() }) { Text("Clear signature") }
        OutlinedTextField(remarks.value, { remarks.value = it }, Modifier.fillMaxWidth(), label = { Text("Remarks") })
        Button({ submit("end") }, Modifier.fillMaxWidth(), enabled = enabled) { Text("End class") }
    }
    if (state.canComplete) Button({ submit("complete") }, Modifier.fillMaxWidth(), enabled = enabled) { Text("Complete batch") }
    else if (state.completionBlocker.isNotBlank()) Text(state.completionBlocker)
    OutlinedButton({ run { refreshPermissions({ message.value = it }, onChanged, gateway, summary, current, verified) } }, Modifier.fillMaxWidth(), enabled = !busy) { Text("Refresh status") }
    // The override is offered only while outsideTolerance is true; its callback clears the flag
    // and then calls onUpdated.
    OriginalSmControls(activity, summary.batchId, summary.day, outsideTolerance.value, back) {
        outsideTolerance.value = false
        onUpdated()
    }
}
