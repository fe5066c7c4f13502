/*
 * Sends a scheme-delete record naming the participant plus the registration id, with the
 * registration's serverRevision, then clears the pending deletion.
 */
package org.obvivio.field

import androidx.compose.runtime.MutableState
import org.obvivio.field.data.RecordKind
import org.json.JSONObject

internal suspend fun deleteRegistration(
    action: suspend (RecordKind, JSONObject, String) -> Unit,
    person: JSONObject,
    r: JSONObject,
    delete: MutableState<JSONObject?>,
) {
    action(
        RecordKind.SCHEME_DELETE,
        smPerson(person).put("registrationId", r.optInt("id")),
        r.optString("serverRevision"),
    )
    delete.value = null
}
