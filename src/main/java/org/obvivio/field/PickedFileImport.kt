/*
 * Reads a picked URI into an attachment JSON object on the IO dispatcher.
 */
package org.obvivio.field

import android.app.Activity
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.obvivio.field.data.FieldAttachmentStore
import org.json.JSONObject

internal suspend fun pickedFileImport(activity: Activity, uri: Uri, kind: MutableState<String>): JSONObject =
    withContext(Dispatchers.IO) {
        // The kind value is read once here, so later changes don't affect this import.
        FieldAttachmentStore(activity).import(uri, kind.value)
    }
