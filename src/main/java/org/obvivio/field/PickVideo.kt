/*
 * Imports a picked video on the IO dispatcher through a store built from the activity, and
 * replaces any earlier video in the given state.
 */
package org.obvivio.field

import android.app.Activity
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.obvivio.field.data.FieldAttachmentStore
import org.json.JSONObject

internal suspend fun pickVideo(
    activity: Activity,
    uri: Uri,
    video: MutableState<JSONObject?>
) {
    // If the import throws, the state keeps its previous value.
    video.value = smVideo(activity, uri)
}

/** A picked SM class video, refused when longer than 60 seconds. */
internal suspend fun smVideo(activity: Activity, uri: Uri): JSONObject =
    withContext(Dispatchers.IO) { FieldAttachmentStore(activity).import(uri, "Video", 60) }
