/*
 * Imports a camera photo into the file state, setting the error state on failure while the
 * importing flag is up.
 */
package org.obvivio.field

import android.app.Activity
import androidx.compose.runtime.MutableState
import java.io.File
import org.json.JSONObject

internal suspend fun cameraCapture(
    cameraFile: File,
    importing: MutableState<Boolean>,
    activity: Activity,
    file: MutableState<JSONObject?>,
    error: MutableState<String>
) {
    importing.value = true
    try {
        file.value = cameraPhotoImport(activity, cameraFile)
        // Reached only when the import succeeds, so a failed photo stays on disk.
        cameraFile.delete()
    } catch (err: Exception) {
        error.value = err.message.orEmpty()
    } finally {
        importing.value = false
    }
}
