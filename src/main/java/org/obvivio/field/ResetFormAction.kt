/*
 * Forwards to resetForm with the same five state holders in the same order.
 */
package org.obvivio.field

import androidx.compose.runtime.MutableState

import org.obvivio.field.data.FieldRecord
import org.json.JSONObject

internal fun resetFormAction(
    subject: MutableState<String>,
    messageText: MutableState<String>,
    attachment: MutableState<JSONObject?>,
    editing: MutableState<FieldRecord?>,
    form: MutableState<Boolean>,
) = resetForm(subject, messageText, attachment, editing, form)
