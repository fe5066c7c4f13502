/*
 * Shows the saved field records as four pages, chosen by the string held in page: the records not
 * yet synced, the full history, a draft editor and an SM review screen. RecordPages owns the
 * record being edited. A Sync row clears it and hands it to reconcileRecord, whose callback opened
 * bumps refresh and routes to Draft or Review by the record's state, programme and kind. DraftForm
 * seeds its fields from that record's JSON payload and rebuilds a typed payload from draftForms on
 * each save or submit. A submit queues it through saveWithDependencies, schedules FieldSyncWorker
 * and returns to Sync. Every database or network step goes through the caller's run launcher.
 */
package org.obvivio.field

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.obvivio.field.data.DeliveryState
import org.obvivio.field.data.FieldDatabase
import org.obvivio.field.data.FieldRecord
import org.obvivio.field.data.FieldSyncWorker
import org.obvivio.field.data.Programme
import org.obvivio.field.data.RecordKind

/** The kinds a draft can be, each with the payload fields the code reads of that kind. */
internal val draftForms: Map<RecordKind, List<FormField>> = run {
    // Values are kept by field key, so a Class ID typed under one kind is still in DraftForm's
    // values map after the kind changes to another kind that has classId.
    val classId = FormField("classId", "Class ID", numeric = true, required = true)
    val batchId = FormField("batchId", "Batch ID", numeric = true, required = true)
    // Day is optional. Left empty, payload() removes the key instead of storing an empty number.
    val day = FormField("day", "Day", numeric = true)
    // linkedMapOf keeps insertion order, so ATTENDANCE is the first key: a new draft starts on it,
    // and SmChoice lists the kinds in this order.
    linkedMapOf(
        RecordKind.ATTENDANCE to listOf(classId, FormField("participantId", "Participant ID", numeric = true, required = true), FormField("attendance", "Attendance (In or Out)", required = true)),
        RecordKind.CLASS_START to listOf(classId, batchId, day),
        RecordKind.CLASS_END to listOf(classId, batchId, day),
        RecordKind.SET_CLASS_DATE to listOf(classId, FormField("date", "Class date (YYYY-MM-DD)", required = true)),
        RecordKind.COMPLETE_CLASS to listOf(classId),
        RecordKind.COMPLETE_BATCH to listOf(batchId),
        RecordKind.SCHEME_REGISTRATION to listOf(classId, batchId, FormField("schemeId", "Scheme ID", numeric = true, required = true), FormField("registrationNumber", "Registration number", required = true)),
        RecordKind.SCHEME_DELETE to listOf(classId, batchId, FormField("registrationId", "Registration ID", numeric = true, required = true)),
        RecordKind.MEDIA_DELETE to listOf(classId, FormField("slot", "Media slot", required = true)),
    )
}

/**
 * The pages of saved records: Sync (the sync check and the records not synced yet, each opened or
 * its receipt checked), History (every saved record), Draft (the draft form) and Review (an SM
 * record the service sent back).
 */
internal val recordPages = listOf("Sync", "History", "Draft", "Review")

/**
 * An unknown page string matches no branch and composes nothing. editing and reply are remembered
 * here, above the pages, so the opened record survives the switch from Sync to Draft or Review.
 */
@Composable
internal fun RecordPages(
    activity: MainActivity, db: FieldDatabase, owner: String, live: Boolean, programme: MutableState<Programme>,
    records: List<FieldRecord>, refresh: MutableIntState, message: MutableState<String>, supportOpen: MutableState<Boolean>,
    page: MutableState<String>, run: (suspend () -> Unit) -> Unit, check: suspend () -> Unit,
) {
    // Null means a new draft. Otherwise it holds the record that Draft or Review edits.
    val editing = remember { mutableStateOf<FieldRecord?>(null) }
    // Handed to reconcileRecord together with editing.
    val reply = remember { mutableStateOf("") }
    // Every page change here passes message and supportOpen to navigate along with the
    // destination.
    fun go(destination: String) = navigate(message, supportOpen, page, destination)
    // A record that is not waiting for its receipt opens in its form: SmRecordReview for the SM kinds it corrects.
    fun opened() {
        // Refresh is bumped first so the list is read again. Routing uses whatever editing holds
        // when the callback runs. For example, a NEEDS_REVIEW SCHEME_DELETE under SM goes to
        // Review, while the same record under another programme, or a NEEDS_REVIEW ATTENDANCE
        // under SM, goes to Draft. A null editing navigates nowhere.
        refresh.intValue++
        editing.value?.let { go(if (it.state == DeliveryState.NEEDS_REVIEW && programme.value == Programme.SM && it.kind in listOf(RecordKind.SCHEME_REGISTRATION, RecordKind.MEDIA_DELETE, RecordKind.SCHEME_DELETE)) "Review" else "Draft") }
    }
    when (page.value) {
        "Sync" -> PageColumn {
            SectionTitle("Sync", "Records saved on this device and their delivery to the service.")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The caller's check runs through the same run launcher as the other actions.
                Button({ run(check) }) { Text("Sync now") }
                // Clearing editing first makes DraftForm open empty on the first kind.
                OutlinedButton({ editing.value = null; go("Draft") }) { Text("New draft") }
                OutlinedButton({ go("History") }) { Text("History") }
            }
            // Only records not in the SYNCED state appear here. Synced ones show only on History.
            records.filter { it.state != DeliveryState.SYNCED }.forEach { row ->
                RecordRow(row) {
                    // editing is cleared before reconcileRecord runs, so a record opened earlier
                    // is not routed by opened. The button label is fixed at composition from
                    // db.canReconcile for this owner and row id.
                    TextButton({ editing.value = null; run { reconcileRecord(activity, owner, row, db, message, editing, reply, ::opened) } }) { Text(if (db.canReconcile(owner, row.id)) "Check receipt" else "Open") }
                }
            }
        }
        "History" -> PageColumn {
            SectionTitle("History", "Records saved on this device, newest first.")
            // History rows get an empty action, so they cannot be opened from here. The order is
            // that of the records list passed in.
            records.forEach { RecordRow(it) {} }
        }
        "Draft" -> DraftForm(activity, db, owner, live, programme, editing, refresh, message, supportOpen, page, run)
        "Review" -> editing.value?.let { SmRecordReview(activity, db, owner, it) { FieldSyncWorker.schedule(activity); refresh.intValue++; go("Sync") } }
    }
}

@Composable
private fun RecordRow(record: FieldRecord, action: @Composable () -> Unit) {
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = Color.White) {
        Column(Modifier.padding(12.dp)) {
            Text("${record.kind.title} · ${record.state.title}", fontWeight = FontWeight.Bold, color = navy)
            // updatedAt is read as epoch milliseconds and formatted in the device's locale and
            // time zone.
            Text(DateFormat.getDateTimeInstance().format(Date(record.updatedAt)))
            // A blank message adds no line.
            if (record.message.isNotBlank()) Text(record.message)
            action()
        }
    }
}

@Composable
private fun DraftForm(
    activity: MainActivity, db: FieldDatabase, owner: String, live: Boolean, programme: MutableState<Programme>, editing: MutableState<FieldRecord?>,
    refresh: MutableIntState, message: MutableState<String>, supportOpen: MutableState<Boolean>, page: MutableState<String>, run: (suspend () -> Unit) -> Unit,
) {
    val draft = editing.value
    // Both states are keyed on draft, so opening another record resets kind and values. With no
    // draft, the kind is the first draftForms key.
    val kind = remember(draft) { mutableStateOf(draft?.kind ?: draftForms.keys.first()) }
    // Every payload key is copied as text, including keys outside the form. A stored number 12
    // becomes "12", and payload() turns it back into an Int.
    val values = remember(draft) { mutableStateMapOf<String, String>().apply { draft?.let { JSONObject(it.payload) }?.let { p -> p.keys().forEach { put(it, p.get(it).toString()) } } } }
    // The saved payload with the fields typed; a required field left empty or a number that is none refuses it.
    fun payload(): JSONObject = JSONObject(draft?.payload ?: "{}").apply {
        // Only the fields of the chosen kind are checked and written, in the order draftForms
        // lists them.
        draftForms.getValue(kind.value).forEach { field ->
            val value = values[field.key].orEmpty().trim()
            // The first missing required field stops the build with an IllegalArgumentException
            // carrying this text.
            require(value.isNotEmpty() || !field.required) { "Enter ${field.label}." }
            // An emptied optional field is dropped from the base payload rather than left at its
            // old value.
            if (value.isEmpty()) remove(field.key)
            else put(field.key, if (field.numeric) value.toIntOrNull() ?: throw IllegalArgumentException("${field.label} must be a number.") else value)
        }
    }
    PageColumn {
        SectionTitle(if (draft == null) "New draft" else "Draft: ${draft.kind.title}", "Fields marked * are required.")
        // The kind can be changed only on a new draft. The chip value is the enum name, turned
        // back with valueOf.
        SmChoice("Record kind", draftForms.keys.map { it.name to it.title }, kind.value.name, draft == null) { kind.value = RecordKind.valueOf(it) }
        // The number keyboard does not filter what is typed. payload() is what refuses a
        // non-number.
        draftForms.getValue(kind.value).forEach { field ->
            OutlinedTextField(values[field.key].orEmpty(), { values[field.key] = it }, Modifier.fillMaxWidth(), label = { Text(field.label + if (field.required) " *" else "") }, singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = if (field.numeric) KeyboardType.Number else KeyboardType.Text))
        }
        // payload() is evaluated inside the block given to run, so a validation error is thrown
        // there and not in the click handler.
        Button({ run { SaveDraftAction(activity, live, db, owner, payload(), programme, kind, editing, refresh, message, supportOpen, page)() } }, Modifier.fillMaxWidth()) { Text("Save draft") }
        // A saved draft, or a record sent back for review, is queued with what it waits for and sent.
        if (live && draft != null) Button({
            run {
                // Built again from the current values, so edits made after an earlier save are
                // included.
                val queued = payload()
                // The queued save runs on the IO dispatcher. It carries the opened record's id and
                // serverRevision.
                withContext(Dispatchers.IO) { saveWithDependencies(db, owner, programme.value, kind.value, queued, draft.id, draft.serverRevision) }
                // The worker is scheduled only after the save has returned.
                FieldSyncWorker.schedule(activity)
                refresh.intValue++
                navigate(message, supportOpen, page, "Sync")
                // Set after navigate, so this text is the last value written to message.
                message.value = "Saved for sync. It is sent to the service automatically when connected."
            }
        }, Modifier.fillMaxWidth()) { Text("Submit for sync") }
    }
}
