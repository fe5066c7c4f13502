/*
 * Imports an attachment on the IO dispatcher and writes the resulting JSON into Compose state.
 */
package org.obvivio.field

import android.app.Activity
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

private suspend fun Activity.loadAttachment(uri: Uri, state: MutableState<JSONObject>) {
    // If the import throws, the exception propagates and the state keeps its previous value.
    state.value = withContext(Dispatchers.IO) { importAttachment(uri) }
}
