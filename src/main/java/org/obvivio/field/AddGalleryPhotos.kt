/*
 * Adds gallery photos to the selected list, rejecting any pick that would push the total above
 * three before importing.
 */
package org.obvivio.field

import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.obvivio.field.data.FieldAttachmentStore
import org.json.JSONObject

internal suspend fun addGalleryPhotos(
    uris: List<Uri>,
    selected: MutableState<List<JSONObject>>,
    store: FieldAttachmentStore
) {
    // Example: two already selected plus two URIs makes four, so it throws and nothing is imported
    // or changed.
    if (selected.value.size + uris.size > 3) throw IllegalArgumentException("Choose at most three photos.")
    selected.value = selected.value + withContext(Dispatchers.IO) { importPhotos(uris, store) }
}
