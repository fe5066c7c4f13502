package org.obvivio.field

import android.app.Activity
import android.net.Uri
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun pickVideo(
    activity: Activity,
    uri: Uri,
    video: MutableState<JSONObject?>
) {
    // Assigned only if smVideo returns; an exception keeps the earlier video.
    val importedVideo = smVideo(activity, uri)
    video.value = importedVideo
}
