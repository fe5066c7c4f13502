package org.obvivio.field

import org.obvivio.field.data.FieldAttachmentStore
import org.json.JSONObject
import java.io.File

/** Compress the camera capture and store it as a Photo attachment. */
suspend fun loadCapturedPhoto(store: FieldAttachmentStore, cameraFile: File): JSONObject =
    store.fromDataUrl(compressedPhoto(cameraFile), "Photo")
