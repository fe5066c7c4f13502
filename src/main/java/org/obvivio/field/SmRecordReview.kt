/*
 * A Compose screen for reviewing one queued field record that clashed with the server: the user
 * can either adopt a confirmed receipt or correct the queued payload and resubmit it. On entry and
 * on request it reads the reconciliation flag from the local database and loads class details from
 * the server. It then shows controls for scheme registrations, media deletions or scheme
 * deletions. Saving builds a corrected copy of the payload and hands it to the database with the
 * payload's base revision. Every action runs through work, which sets the busy flag and turns
 * thrown messages into the status notice.
 */
package org.obvivio.field

import android.app.Activity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.obvivio.field.data.FieldApiClient
import org.obvivio.field.data.FieldDatabase
import org.obvivio.field.data.FieldRecord
import org.obvivio.field.data.Programme
import org.obvivio.field.data.RecordKind
import org.json.JSONArray
import org.json.JSONObject

@Composable
fun SmRecordReview(activity: Activity, db: FieldDatabase, owner: String, record: FieldRecord, onSaved: () -> Unit) {
    val scope = rememberCoroutineScope()
    // The payload is parsed again only when the record id or revision changes; the state below is
    // keyed on nothing, so it keeps its values across recomposition.
    val payload = remember(record.id, record.revision) { JSONObject(record.payload) }
    var detail by remember { mutableStateOf(JSONObject()) }
    var loaded by remember { mutableStateOf(false) }
    // This starts as true, so the editing controls stay disabled until refresh has asked the
    // database.
    var reconciliation by remember { mutableStateOf(true) }
    var busy by remember { mutableStateOf(false) }
    var status by remember { mutableStateOf(record.message) }
    // optInt gives 0 when schemeId is absent, so the choice starts as "0" and the save path's
    // positiveInt check sees that.
    var schemeId by remember { mutableStateOf(payload.optInt("schemeId").toString()) }
    var number by remember { mutableStateOf(payload.optString("registrationNumber")) }
    // The first element of the attachments array is preloaded; it stays null when the array is
    // missing or empty.
    var attachment by remember { mutableStateOf<JSONObject?>(payload.optJSONArray("attachments")?.optJSONObject(0)) }

    // The flag is read before the online check, so it is updated even offline. The require then
    // throws with a message that work shows as the status. loaded becomes true only after the
    // details arrive, which keeps saving disabled until then.
    suspend fun refresh() {
        reconciliation = withContext(Dispatchers.IO) { db.canReconcile(owner, record.id) }
        require(isOnline(activity)) { "Connect to review the latest server data before correcting a conflict." }
        detail = withContext(Dispatchers.IO) {
            FieldApiClient(activity).request(Programme.SM, "class_details", JSONObject().put("classId", payload.getInt("classId")))
        }
        loaded = true
    }
    // This runs once per record id; a later id cancels and restarts it.
    LaunchedEffect(record.id) { work(scope, { busy = it }, { status = it }) { refresh() } }
    // OpenDocument yields null when the picker is cancelled, and in that case the attachment is
    // left as it was.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) work(scope, { busy = it }, { status = it }) { attachment = activity.importAttachment(uri) }
    }
    PageColumn {
        SectionTitle("Review ${record.kind.title}", payload.optString("batchRef"))
        if (status.isNotBlank()) Notice(status)
        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        Button(onClick = { work(scope, { busy = it }, { status = it }) { refresh() } }, enabled = !busy, shape = RoundedCornerShape(8.dp)) { Text("Check for review and refresh") }
        if (reconciliation) {
            Notice("Check the receipt before changing this request. A lost response may hide a successful save.")
            Button(
                onClick = { work(scope, { busy = it }, { status = it }) { reconcileDraft({ status = it }, activity, owner, record, onSaved); refresh() } },
                enabled = !busy, shape = RoundedCornerShape(8.dp)
            ) { Text("Use confirmed receipt") }
        }
        // A non-positive registrationId falls back to the numeric serverId. For example, 0 with
        // serverId "57" gives 57, and a non-numeric serverId gives 0.
        val registrationId = payload.optInt("registrationId").takeIf { it > 0 } ?: record.serverId.toIntOrNull() ?: 0
        val registration = detail.rows("registrations").firstOrNull { it.optInt("id") == registrationId }
        if (record.kind == RecordKind.SCHEME_REGISTRATION) {
            SmChoice("Scheme", detail.rows("schemes").map { it.optInt("id").toString() to it.optString("title") }, schemeId, loaded && !reconciliation && !busy) { schemeId = it }
            // The input is cut to its first 120 characters as it is typed.
            OutlinedTextField(number, { number = it.take(120) }, Modifier.fillMaxWidth(), enabled = !reconciliation && !busy, label = { Text("Corrected registration number") })
            OutlinedButton(onClick = { picker.launch(arrayOf("image/*")) }, enabled = !reconciliation && !busy, shape = RoundedCornerShape(8.dp)) {
                Text(if (attachment == null) "Attach confirmation screenshot" else "Replace confirmation screenshot")
            }
        }
        // The evidence row is matched by slot name against the payload's slot.
        val media = detail.rows("evidence").firstOrNull { it.optString("slot") == payload.optString("slot") }
        if (record.kind == RecordKind.MEDIA_DELETE) {
            Text("Current media in ${payload.optString("slot")}")
            when {
                media == null -> {}
                media.optString("type") == "Photo" -> SmImage(activity, db, owner, media.optString("path"))
                else -> Text(media.optString("type"))
            }
            Text("Resubmitting confirms deletion of this current server slot.")
        }
        if (record.kind == RecordKind.SCHEME_DELETE) Text("Current registration: ${registration?.optString("numberMasked") ?: "No longer available"}")
        Button(
            onClick = { work(scope, { busy = it }, { status = it }) {
                // For deletions the flag name is built from the slot, so a slot named Front is
                // checked as confirmedCurrentFront.
                val field = if (record.kind == RecordKind.SCHEME_REGISTRATION) "correctedRegistrationNumber" else "confirmedCurrent${payload.optString("slot")}"
                // If that flag is already true in the stored payload, the save is refused.
                require(!payload.optBoolean(field)) { "The server no longer has this item. Use History to see the current server view." }
                // Copying through a string leaves the remembered payload unchanged if a later
                // check throws.
                val updated = JSONObject(payload.toString())
                if (record.kind == RecordKind.SCHEME_REGISTRATION) {
                    val selectedScheme = schemeId.positiveInt("Choose the entitlement scheme.")
                    // The scheme must exist in the loaded details; this yields its governmentId.
                    val governmentId = detail.rows("schemes").firstOrNull { it.optInt("id") == selectedScheme }?.optInt("governmentId")
                        ?: throw IllegalArgumentException("Choose the entitlement scheme.")
                    val attachmentPayload = attachment ?: throw IllegalArgumentException("Add a current screenshot of the portal receipt.")
                    val previousNumber = payload.optString("registrationNumber")
                    updated.put("schemeId", selectedScheme)
                    updated.put("governmentId", governmentId)
                    updated.put("registrationNumber", number.trim().requireText("Enter the registration number shown in the portal."))
                    updated.put("attachments", JSONArray().put(attachmentPayload))
                    // The comparison uses the trimmed input, so a stored "AB12" against typed "
                    // AB12 " records false.
                    updated.put("correctedRegistrationNumber", previousNumber != number.trim())
                } else if (record.kind == RecordKind.MEDIA_DELETE) {
                    // true only when the server still lists media in this slot.
                    updated.put("confirmedCurrent${payload.optString("slot")}", media != null)
                } else {
                    // true only when the server still lists this registration.
                    updated.put("confirmedCurrent${payload.optString("slot")}", registration != null)
                }
                // A false result from the database becomes an error message, and onSaved is not
                // called.
                require(db.replaceQueuedRecord(owner, record.id, updated.toString(), payload.optInt("baseRevision"))) {
                    "This record has already started syncing. Use history to check the current server view."
                }
                onSaved()
            } },
            enabled = loaded && !reconciliation && !busy, shape = RoundedCornerShape(8.dp)
        ) { Text(if (record.kind != RecordKind.MEDIA_DELETE && record.kind != RecordKind.SCHEME_DELETE) "Save corrected registration" else "Confirm current deletion and retry") }
    }
}

/**
 * Coroutines launched here use the composition's scope, so they are cancelled when the screen
 * leaves the composition.
 */
private fun work(scope: CoroutineScope, setBusy: (Boolean) -> Unit, setStatus: (String) -> Unit, block: suspend () -> Unit) {
    scope.launch {
        setBusy(true)
        try {
            block()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that leaving the screen does not show up as an error
            // status.
            throw e
        } catch (e: Exception) {
            // An exception with no message sets the status to empty, which hides the notice.
            setStatus(e.message.orEmpty())
        } finally {
            // busy is cleared on success, on failure and on cancellation alike.
            setBusy(false)
        }
    }
}
