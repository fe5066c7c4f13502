/*
 * Appends one captured camera photo, loaded on the IO dispatcher, to the selected list, then
 * deletes the temporary camera file.
 */
package org.obvivio.field

import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.obvivio.field.data.FieldAttachmentStore
import org.json.JSONObject

internal suspend fun addCameraPhoto(
    cameraFile: File,
    selected: MutableState<List<JSONObject>>,
    store: FieldAttachmentStore
) {
    selected.value = selected.value + withContext(Dispatchers.IO) { loadCapturedPhoto(store, cameraFile) }
    // Deletion runs only after loading returns; if loading throws, the file is kept.
    cameraFile.delete()
}
