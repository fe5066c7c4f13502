/*
 * Builds a handler for leaving the detail view that passes all of its states to backToHistory when
 * invoked.
 */
package org.obvivio.field

import androidx.compose.runtime.MutableState

import org.obvivio.field.data.FieldRecord
import org.json.JSONObject

/**
 * dirty is captured as a plain Boolean when the lambda is built, so later edits are not seen.
 */
internal fun backToHistoryFromDetail(
    dirty: Boolean,
    discardForHistory: MutableState<Boolean>,
    form: MutableState<Boolean>,
    detail: MutableState<JSONObject?>,
    editing: MutableState<FieldRecord?>,
    subject: MutableState<String>,
    messageText: MutableState<String>,
    attachment: MutableState<JSONObject?>,
    reply: MutableState<String>
) = { backToHistory(dirty, discardForHistory, form, detail,
    editing, subject, messageText, attachment, reply) }
