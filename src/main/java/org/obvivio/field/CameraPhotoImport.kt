/*
 * Turns a compressed camera photo into a "Photo" attachment JSON object.
 */
package org.obvivio.field

import android.app.Activity
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.obvivio.field.data.FieldAttachmentStore
import org.json.JSONObject

internal suspend fun cameraPhotoImport(activity: Activity, cameraFile: File): JSONObject =
    withContext(Dispatchers.IO) {
        FieldAttachmentStore(activity).fromDataUrl(compressedPhoto(cameraFile), "Photo")
    }
