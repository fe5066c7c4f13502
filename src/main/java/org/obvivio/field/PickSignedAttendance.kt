/*
 * Imports one picked signed attendance document on the IO dispatcher and puts the result in the
 * given state, replacing any earlier one.
 */
package org.obvivio.field

import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.obvivio.field.data.FieldAttachmentStore
import org.json.JSONObject

internal suspend fun pickSignedAttendance(
    store: FieldAttachmentStore,
    uri: Uri,
    document: MutableState<JSONObject?>
) {
    document.value = withContext(Dispatchers.IO) { signedAttendanceImport(store, uri) }
}
