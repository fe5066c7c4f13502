/*
 * Validates a reviewed correction against screen state and builds a copy with fields specific to
 * its kind. It then saves the copy through saveCorrection, marks the server data as not loaded and
 * reports success.
 */
package org.obvivio.field

import androidx.compose.runtime.MutableState
import org.obvivio.field.data.FieldDatabase
import org.obvivio.field.data.FieldRecord
import org.obvivio.field.data.RecordKind
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun submitCorrection(
    reviewed: JSONObject,
    item: FieldRecord,
    picked: JSONObject?,
    registrationId: Int,
    serverRecord: JSONObject?,
    onSaved: () -> Unit,
    loadedState: MutableState<Boolean>,
    uncertainState: MutableState<Boolean>,
    detailState: MutableState<JSONObject>,
    schemeIdState: MutableState<String>,
    registrationNumberState: MutableState<String>,
    attachmentState: MutableState<JSONObject?>,
    db: FieldDatabase,
    owner: String,
    messageState: MutableState<String>
) {
    // require throws IllegalArgumentException with this message if data isn't loaded or a receipt
    // is uncertain.
    require(loadedState.value && !uncertainState.value) { "Refresh the server data and check any uncertain receipt first." }
    require(detailState.value.optJSONObject("class")?.optBoolean("canCapture") == true) { "This class is now read-only." }
    // Parsing the string form gives a separate object, so edits leave reviewed unchanged.
    val corrected = JSONObject(reviewed.toString())
    // saveCorrection computes dependencies itself.
    corrected.remove("dependsOn")
    if (item.kind == RecordKind.MEDIA_DELETE) {
        picked?.let { corrected.put("path", it.getString("path")) }
    }
    // An id of zero or less adds nothing and leaves any registrationId already in the copy.
    if (registrationId > 0) corrected.put("registrationId", registrationId)
    if (item.kind == RecordKind.SCHEME_REGISTRATION) {
        val scheme = schemeIdState.value.toIntOrNull()
        require(scheme != null) { "Select a scheme." }
        // A serverRecord lets a blank number or a missing attachment pass.
        require(registrationNumberState.value.isNotBlank() || serverRecord != null) { "Enter the registration number." }
        require(attachmentState.value != null || serverRecord != null) { "Attach confirmation screenshot." }
        corrected.put("schemeId", scheme).put("registrationNumber", registrationNumberState.value)
        attachmentState.value?.let { corrected.put("attachments", JSONArray().put(it)) }
    }
    saveCorrection(db, owner, item, corrected, serverRecord)
    // The guard at the top now rejects another submit until loadedState is true again.
    loadedState.value = false
    messageState.value =
        "Correction saved. Automatic sync will retry this record and its dependent work."
    onSaved()
}
