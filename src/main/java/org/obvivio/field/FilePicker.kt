/*
 * Imports a picked file's URI into the file state, keeping the importing flag up until it finishes
 * and storing any failure message in the error state.
 */
package org.obvivio.field

import android.app.Activity
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal suspend fun filePicker(
    importing: MutableState<Boolean>,
    activity: Activity,
    uri: Uri,
    kind: MutableState<String>,
    file: MutableState<JSONObject?>,
    error: MutableState<String>
) {
    importing.value = true
    try {
        file.value = pickedFileImport(activity, uri, kind)
    } catch (err: CancellationException) {
        throw err
    } catch (err: Exception) {
        error.value = err.message.orEmpty()
    } finally {
        importing.value = false
    }
}
