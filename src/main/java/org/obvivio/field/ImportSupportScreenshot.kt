/*
 * Imports a picked screenshot through the attachment store under the SupportScreenshot label and
 * publishes the result as the draft.
 */
package org.obvivio.field

import android.app.Activity
import android.net.Uri

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.obvivio.field.data.FieldAttachmentStore
import org.json.JSONObject

internal suspend fun importSupportScreenshot(activity: Activity, uri: Uri, draft: MutableState<JSONObject?>) {
    // The assignment runs after withContext returns, so the state is written back on the caller's
    // dispatcher.
    draft.value = withContext(Dispatchers.IO) { FieldAttachmentStore(activity).import(uri, "SupportScreenshot") }
}
