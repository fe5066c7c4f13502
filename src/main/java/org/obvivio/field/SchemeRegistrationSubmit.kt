/*
 * Checks the scheme registration form state, rejects it if an unsynced registration for the same
 * scheme and participant already exists, then sends a payload built from the person and form
 * values to the supplied action. Fields are reset only after the action returns, so any thrown
 * error keeps the user's input.
 */
package org.obvivio.field

import androidx.compose.runtime.MutableState
import org.obvivio.field.data.DeliveryState
import org.obvivio.field.data.FieldRecord
import org.obvivio.field.data.RecordKind
import org.json.JSONArray
import org.json.JSONObject

@Suppress("LongParameterList")
internal suspend fun submitSchemeRegistration(
    records: List<FieldRecord>,
    person: JSONObject,
    action: suspend (RecordKind, JSONObject, String) -> Unit,
    scheme: MutableState<String>,
    number: MutableState<String>,
    editing: MutableState<JSONObject?>,
    screenshot: MutableState<JSONObject?>
) {
    require(scheme.value.toIntOrNull() != null) { "Select a scheme." }
    // When editing an existing registration, a blank number and a missing screenshot are both
    // allowed.
    require(number.value.isNotBlank() || editing.value != null) { "Enter the registration number." }
    require(screenshot.value != null || editing.value != null) { "Attach confirmation screenshot." }
    // An unsynced registration for the same scheme and participant blocks a new one.
    val pending = records.any { record ->
        val payload = JSONObject(record.payload)
        record.kind == RecordKind.SCHEME_REGISTRATION &&
            record.state != DeliveryState.SYNCED &&
            payload.optInt("schemeId") == scheme.value.toInt() &&
            (
                payload.optInt("participantId") > 0 &&
                    payload.optInt("participantId") == person.optInt("id") ||
                    payload.optString("participantLocalId").isNotBlank() &&
                    payload.optString("participantLocalId") ==
                        person.optString("localId")
                )
    }
    require(!pending) {
        "This scheme already has a pending registration. Check Sync before adding another."
    }
    val payload = smPerson(person)
        .put("schemeId", scheme.value.toInt())
        .put("registrationNumber", number.value)
        .put("registrationId", editing.value?.optInt("id") ?: 0)
    screenshot.value?.let { payload.put("attachments", JSONArray().put(it)) }
    action(
        RecordKind.SCHEME_REGISTRATION,
        payload,
        editing.value?.optString("serverRevision").orEmpty()
    )
    // The scheme selection is not reset.
    number.value = ""
    screenshot.value = null
    editing.value = null
}
