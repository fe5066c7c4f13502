/*
 * Builds a participant payload from the form values, checks the mandatory rules, passes it to the
 * save callback and then resets the form. A failed check throws before save runs and leaves the
 * form state unchanged. queueParticipant forwards a finished payload to queue with the PARTICIPANT
 * kind, and smPerson supplies the id fields used by the delete records.
 */
package org.obvivio.field

import android.app.Activity
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import org.json.JSONArray
import org.json.JSONObject
import org.obvivio.field.data.FieldDatabase
import org.obvivio.field.data.RecordKind

internal suspend fun saveParticipant(
    values: SnapshotStateMap<String, String>,
    rules: List<JSONObject>,
    save: suspend (JSONObject, String, String?) -> Unit,
    labels: Map<String, String>,
    editing: MutableState<JSONObject?>,
    photo: MutableState<JSONObject?>,
    formKey: MutableIntState,
) {
    val payload = JSONObject()
    // Only labelled keys are sent, and each value is trimmed, so input made only of spaces counts
    // as blank in the mandatory check.
    values.forEach { (k, v) -> if (k in labels.keys) payload.put(k, v.trim()) }
    // Uses participantId and falls back to id; with nothing being edited this gives 0, which marks
    // a new participant.
    val participantId = editing.value?.optInt("participantId", editing.value?.optInt("id") ?: 0) ?: 0
    payload.put("participantId", participantId)
    rules.filter { it.optBoolean("isMandatory") }.forEach { rule ->
        val key = rule.getString("key")
        when {
            key in listOf("photoUploadId", "photoPath") -> {
                // A newly picked photo or one already stored on the edited participant satisfies the rule.
                if (photo.value == null && editing.value?.optString("photoPath").isNullOrBlank()) {
                    throw IllegalArgumentException("Participant photo is required.")
                }
            }

            // An existing participant (participantId > 0) may keep a blank idNumber.
            key == "idNumber" && participantId > 0 -> {}
            payload.optString(key).isBlank() -> throw IllegalArgumentException("${labels[key] ?: key} is required.")
        }
    }
    photo.value?.let { payload.put("attachments", JSONArray().put(it)) }
    val expected = editing.value?.optString("serverRevision").orEmpty()
    // For a new participant the expected revision is empty, and a blank localId is passed as null.
    save(payload, expected, editing.value?.optString("localId")?.takeIf(String::isNotBlank))
    editing.value = null
    values.clear()
    photo.value = null
    // This runs only when save returns without throwing, and bumping formKey comes after the
    // values and photo are cleared.
    formKey.intValue += 1
}

suspend fun queueParticipant(
    payload: JSONObject,
    base: String,
    id: String,
    activity: Activity,
    onSaved: () -> Unit,
    current: MutableState<JSONObject?>,
    detail: MutableState<JSONObject?>,
    db: FieldDatabase,
    owner: String,
    message: MutableState<String>,
) = queue(
    activity,
    onSaved,
    current,
    detail,
    db,
    owner,
    message,
    RecordKind.PARTICIPANT,
    payload,
    base,
    id,
)
/** The participant a record is about: by the service's id, or by the local record that adds them. */
fun smPerson(person: JSONObject): JSONObject {
    // For example, participantId 0 and id 0 with localId "a1" gives participantId 0 plus
    // participantLocalId "a1", while id 42 gives only participantId 42.
    val id = person.optInt("participantId", person.optInt("id"))
    return if (id > 0) JSONObject().put("participantId", id) else JSONObject().put("participantId", 0).put("participantLocalId", person.optString("localId"))
}
