/*
 * Compresses the captured file on the IO dispatcher into photo state, then deletes the file and
 * reports success.
 */
package org.obvivio.field

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

internal suspend fun capturePhoto(file: File, message: (String) -> Unit, photoState: MutableState<String>) {
    photoState.value = withContext(Dispatchers.IO) { compressedPhoto(file) }
    // Skipped if compression throws, so the file is left on disk.
    file.delete()
    message("Venue photo captured.")
}
