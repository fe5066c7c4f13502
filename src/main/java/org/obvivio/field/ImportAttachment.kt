/*
 * Passes the attachment URI to a FieldAttachmentStore built on the calling activity, tagged
 * "SchemeScreenshot".
 */
package org.obvivio.field

import android.app.Activity
import android.net.Uri
import org.obvivio.field.data.FieldAttachmentStore
import org.json.JSONObject

internal suspend fun Activity.importAttachment(uri: Uri): JSONObject =
    FieldAttachmentStore(this).import(uri, "SchemeScreenshot")
