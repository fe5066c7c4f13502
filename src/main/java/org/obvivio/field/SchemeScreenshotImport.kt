/*
 * Imports the picked image through FieldAttachmentStore on the IO dispatcher, off the caller's
 * thread, and puts the returned JSON into the given state, which submitSchemeRegistration attaches
 * to its payload.
 */
package org.obvivio.field

import android.app.Activity
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.obvivio.field.data.FieldAttachmentStore
import org.json.JSONObject

internal suspend fun importSchemeScreenshot(
    activity: Activity,
    uri: Uri,
    screenshot: MutableState<JSONObject?>
) {
    screenshot.value = withContext(Dispatchers.IO) {
        FieldAttachmentStore(activity).import(uri, "SchemeScreenshot")
    }
}
