/*
 * Edits and lists SM training venues. The editor's fields live in remembered Compose state.
 * buildPayload turns them into one LOCATION JSON object, which persistEditor keeps as the editor
 * snapshot, and open reads such an object back into the fields. The list puts this device's
 * unsynced LOCATION records ahead of the service's catalog and shows ten rows per page. Service
 * and database work goes through run, which hands it to launchWork with the page's scope, busy
 * flag and message, and saves are given onSaved so the list is read again.
 */
package org.obvivio.field

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Apartment
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import java.io.File
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.obvivio.field.data.CaptureFix
import org.obvivio.field.data.DeliveryState
import org.obvivio.field.data.FieldDatabase
import org.obvivio.field.data.Programme
import org.obvivio.field.data.RecordKind

/** The venue editor as a LOCATION payload: what a draft keeps and, less photo and flag, what is queued. */
internal fun buildPayload(
    venue: MutableState<String>,
    district: MutableState<Pair<Int, String>?>,
    place: MutableState<String>,
    village: MutableState<String>,
    address: MutableState<String>,
    photo: MutableState<String>,
    uncertain: MutableState<Boolean>,
    fix: MutableState<CaptureFix?>
): JSONObject = JSONObject()
    .put("name", venue.value)
    .put("districtId", district.value?.first ?: 0)
    .put("districtName", district.value?.second.orEmpty())
    .put("place", place.value)
    .put("village", village.value)
    .put("address", address.value)
    .put("locationPhoto", photo.value)
    .put("uncertain", uncertain.value)
    .apply {
        // GPS keys are written only when a fix exists, and open treats a missing latitude as no
        // fix. The fix's epoch millis are written as an ISO-8601 instant string, which open reads
        // back with Instant.parse.
        fix.value?.let {
            put("latitude", it.latitude).put("longitude", it.longitude).put("accuracyMeters", it.accuracy)
                .put("capturedAt", Instant.ofEpochMilli(it.capturedAt).toString())
        }
    }

/** Keeps the editor, with the draft it edits, as the "location-editor" snapshot that savedLocationDraft restores. */
internal suspend fun persistEditor(
    venue: MutableState<String>,
    address: MutableState<String>,
    place: MutableState<String>,
    village: MutableState<String>,
    photo: MutableState<String>,
    district: MutableState<Pair<Int, String>?>,
    uncertain: MutableState<Boolean>,
    draftId: MutableState<String?>,
    fix: MutableState<CaptureFix?>,
    db: FieldDatabase,
    owner: String
) {
    // The draft's record id is added, empty for a new venue, so a restored editor knows which
    // draft it was editing.
    val editor = buildPayload(venue, district, place, village, address, photo, uncertain, fix).put("recordId", draftId.value.orEmpty())
    // Written on the IO dispatcher under the one fixed key "location-editor" for this owner.
    withContext(Dispatchers.IO) { db.snapshot(owner, "location-editor", editor.toString()) }
}

/**
 * Reads the districts and the account's locations from the service, this device's venues that
 * are not synced yet first (by "recordId"), and shows the first page of them.
 */
internal suspend fun locationScreenRefresh(
    gateway: ProgramGateway,
    db: FieldDatabase,
    owner: String,
    districts: MutableState<List<Pair<Int, String>>>,
    locations: MutableState<List<JSONObject>>,
    locationPage: MutableIntState,
) {
    // Both service calls and the database read run on the IO dispatcher, one after another; if any
    // of them throws, no state below is changed.
    val (districtRows, catalog, saved) = withContext(Dispatchers.IO) {
        // Only SM LOCATION records that are not yet SYNCED are kept; synced ones are left out of
        // the local part.
        Triple(gateway.districts(), gateway.locationCatalog(), db.records(owner, Programme.SM).filter { it.kind == RecordKind.LOCATION && it.state != DeliveryState.SYNCED })
    }
    districts.value = districtRows.map { it.id to it.name }
    // Local rows come first and carry recordId, which the list uses to offer Open instead of
    // Delete; their status is the delivery state's title.
    locations.value = saved.map { JSONObject(it.payload).put("recordId", it.id).put("approvalStatus", it.state.title).put("message", it.message) } +
        List(catalog.length()) { catalog.getJSONObject(it) }
    // Resets to the first page, so a shorter list never leaves the page past its end.
    locationPage.intValue = 0
}

/**
 * Rows per page; for example, page index 1 shows the 11th to 20th rows of the merged list.
 */
private const val LOCATIONS_PER_PAGE = 10

/**
 * Program Locations (SM): the venue editor (GPS fix and the place found for it, district, venue
 * photo) with its incomplete draft kept on this device and its submit for sync, then the
 * account's locations: open a saved venue, delete an unused one, refresh.
 */
@Composable
fun ProgramLocationsPage(activity: MainActivity, gateway: ProgramGateway, db: FieldDatabase, owner: String) {
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }
    val venue = remember { mutableStateOf("") }
    val district = remember { mutableStateOf<Pair<Int, String>?>(null) }
    val place = remember { mutableStateOf("") }
    val village = remember { mutableStateOf("") }
    val address = remember { mutableStateOf("") }
    val photo = remember { mutableStateOf("") }
    val uncertain = remember { mutableStateOf(false) }
    val fix = remember { mutableStateOf<CaptureFix?>(null) }
    // Null while the editor holds a new venue; it picks the "New venue" or "Saved venue draft"
    // heading.
    val draftId = remember { mutableStateOf<String?>(null) }
    val districts = remember { mutableStateOf(emptyList<Pair<Int, String>>()) }
    val locations = remember { mutableStateOf(emptyList<JSONObject>()) }
    val locationPage = remember { mutableIntStateOf(0) }
    val choosingDistrict = remember { mutableStateOf(false) }
    // Saveable, so the camera file name survives activity recreation while the camera app is open.
    val cameraName = rememberSaveable { "venue-${UUID.randomUUID()}.jpg" }
    val cameraFile = remember(cameraName) { File(File(activity.cacheDir, "camera").apply { mkdirs() }, cameraName) }
    // Every service or database step on this page goes through here and shares busy and message.
    fun run(action: suspend () -> Unit) = launchWork(scope, busy, message, action)
    val refresh = { run { refreshLocationScreen(gateway, db, owner, districts, locations, locationPage) } }
    // A saved venue (or the editor kept last) back into the editor.
    fun open(draft: JSONObject?) {
        // A null draft leaves the editor as it is.
        if (draft == null) return
        venue.value = draft.optString("name")
        // A district id of 0 or less, which buildPayload writes when no district is chosen,
        // restores no district.
        district.value = draft.optInt("districtId").takeIf { it > 0 }?.let { it to draft.optString("districtName") }
        place.value = draft.optString("place")
        village.value = draft.optString("village")
        address.value = draft.optString("address")
        photo.value = draft.optString("locationPhoto")
        uncertain.value = draft.optBoolean("uncertain")
        // A fix is restored only when latitude is present, and then longitude, accuracyMeters and
        // capturedAt must be there too, because getDouble and getString throw when a key is
        // missing.
        fix.value = if (draft.has("latitude")) CaptureFix(draft.getDouble("latitude"), draft.getDouble("longitude"), draft.getDouble("accuracyMeters").toFloat(), Instant.parse(draft.getString("capturedAt")).toEpochMilli()) else null
        // A blank recordId, as persistEditor writes for a new venue, becomes null, so the editor
        // counts as new.
        draftId.value = draft.optString("recordId").ifBlank { null }
    }
    // A cancelled shot leaves the previous photo.
    val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { taken ->
        if (taken) run { capturePhoto(cameraFile, { message.value = it }, photo) }
    }
    // The list shows a saved venue when the service can be read; the save's own message stays.
    val onSaved = { scope.launch { runCatching { refreshLocationScreen(gateway, db, owner, districts, locations, locationPage) } }; Unit }
    LaunchedEffect(Unit) {
        run {
            // A null record asks savedLocationDraft for the kept editor, and that draft is
            // restored before the list is read in the same run.
            open(withContext(Dispatchers.IO) { savedLocationDraft(null, db, owner, Programme.SM, activity) })
            refreshLocationScreen(gateway, db, owner, districts, locations, locationPage)
        }
    }
    PageColumn {
        SmSectionHeader("Program Locations", Icons.Outlined.Apartment)
        if (message.value.isNotBlank()) Notice(message.value)
        if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        SmCard {
            Text(if (draftId.value == null) "New venue" else "Saved venue draft", fontWeight = FontWeight.Bold)
            OutlinedTextField(venue.value, { venue.value = it }, Modifier.fillMaxWidth(), label = { Text("Venue name") }, singleLine = true)
            OutlinedButton({ choosingDistrict.value = !choosingDistrict.value }, Modifier.fillMaxWidth()) { Text("District: ${district.value?.second ?: "choose"}") }
            // The options are the districts from the last refresh; picking one closes the list.
            if (choosingDistrict.value) districts.value.forEach { option ->
                TextButton({ district.value = option; choosingDistrict.value = false }) { Text(option.second) }
            }
            OutlinedButton({ run { captureLocationDetails(activity, fix, place, village, address) } }, Modifier.fillMaxWidth(), enabled = !busy.value) { Text("Capture GPS and place") }
            // Coordinates show five decimals and accuracy is truncated to whole meters; for
            // example, 12.9 m shows as 12 m.
            fix.value?.let { Text("GPS %.5f, %.5f · accuracy %d m".format(it.latitude, it.longitude, it.accuracy.toInt())) }
            OutlinedTextField(place.value, { place.value = it }, Modifier.fillMaxWidth(), label = { Text("Place") }, singleLine = true)
            OutlinedTextField(village.value, { village.value = it }, Modifier.fillMaxWidth(), label = { Text("Village") }, singleLine = true)
            OutlinedTextField(address.value, { address.value = it }, Modifier.fillMaxWidth(), label = { Text("Address") })
            OutlinedButton({ takePicture.launch(FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", cameraFile)) }, Modifier.fillMaxWidth(), enabled = !busy.value) {
                Text(if (photo.value.isBlank()) "Take venue photo" else "Retake venue photo")
            }
            if (photo.value.isNotBlank()) Text("Venue photo attached.")
            OutlinedButton({ run { saveIncompleteDraft(onSaved, { message.value = it }, venue, db, owner, Programme.SM, district, place, village, address, photo, uncertain, fix, draftId) } }, Modifier.fillMaxWidth(), enabled = !busy.value) {
                Text("Save incomplete draft")
            }
            Button({ run { submitLocation(activity, onSaved, { message.value = it }, venue, district, place, village, address, photo, fix, uncertain, db, owner, Programme.SM, draftId) } }, Modifier.fillMaxWidth(), enabled = !busy.value) {
                Text("Submit venue")
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Locations", Modifier.weight(1f), fontWeight = FontWeight.Bold)
            TextButton(refresh, enabled = !busy.value) { Text("Refresh") }
        }
        locations.value.drop(locationPage.intValue * LOCATIONS_PER_PAGE).take(LOCATIONS_PER_PAGE).forEach { row ->
            SmCard {
                Text(row.optString("name"), fontWeight = FontWeight.Bold)
                // Catalog rows name the district in "district" and local drafts in "districtName";
                // empty parts are dropped from the line.
                Text(listOf(row.optString("district").ifBlank { row.optString("districtName") }, row.optString("address")).filter { it.isNotBlank() }.joinToString(" · "))
                Text(row.optString("approvalStatus"))
                row.optString("message").takeIf { it.isNotBlank() }?.let { Text(it) }
                row.optString("batches").takeIf { it.isNotBlank() }?.let { Text("Used by $it") }
                // Rows with recordId are this device's unsynced records and open in the editor.
                // Catalog rows can only be deleted, and only when canDelete is true.
                if (row.has("recordId")) TextButton({
                    // The record is looked up by id when tapped; first throws when no record has
                    // that id, and run receives that error.
                    run { open(withContext(Dispatchers.IO) { savedLocationDraft(db.records(owner, Programme.SM).first { it.id == row.getString("recordId") }, db, owner, Programme.SM, activity) }) }
                }, enabled = !busy.value) { Text("Open") }
                else if (row.optBoolean("canDelete")) TextButton({
                    run { removeUnusedLocation(activity, { message.value = it }, db, owner, Programme.SM, gateway, row, districts, locations, locationPage) }
                }, enabled = !busy.value) { Text("Delete") }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Previous appears on any page after the first.
            if (locationPage.intValue > 0) TextButton({ locationPage.intValue-- }) { Text("Previous page") }
            // Next appears while rows remain past this page; for example, with 25 rows, page index
            // 1 gives 20 < 25 so Next shows, while index 2 gives 30, which is not below 25.
            if ((locationPage.intValue + 1) * LOCATIONS_PER_PAGE < locations.value.size) TextButton({ locationPage.intValue++ }) { Text("Next page") }
        }
    }
}
