/*
 * Sends a participant-delete record through the given action, keyed by smPerson and the
 * participant's serverRevision, then clears the pending deletion.
 */
package org.obvivio.field

import androidx.compose.runtime.MutableState
import org.obvivio.field.data.RecordKind
import org.json.JSONObject

internal suspend fun deleteParticipant(
    action: suspend (RecordKind, JSONObject, String) -> Unit,
    p: JSONObject,
    deletion: MutableState<JSONObject?>,
) {
    action(RecordKind.PARTICIPANT_DELETE, smPerson(p), p.optString("serverRevision"))
    deletion.value = null
}
