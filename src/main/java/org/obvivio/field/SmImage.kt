/*
 * Shows a class photo preview. loadSmImage runs on the IO dispatcher for the given path or
 * attachment, and it runs again whenever either of them changes. The result is a bitmap cropped to
 * a full-width strip 110 dp high. Until the bitmap arrives, a loading line shows in its place, and
 * if loading throws, an offline notice shows instead.
 */
package org.obvivio.field

import android.app.Activity
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.obvivio.field.data.FieldDatabase
import org.json.JSONObject

@Composable
fun SmImage(
    activity: Activity,
    db: FieldDatabase,
    owner: String,
    path: String = "",
    attachment: JSONObject? = null,
) {
    val upload = attachment?.optString("uploadId")
    // The state is keyed on the upload id and the path, so a new photo starts again from null and
    // shows the loading text rather than the previous bitmap.
    val image = remember(upload, path) { mutableStateOf<ImageBitmap?>(null) }
    val error = remember { mutableStateOf("") }
    // The load restarts whenever the path or the upload id changes, and the load still running for
    // the old keys is cancelled.
    LaunchedEffect(path, upload) {
        try {
            image.value = withContext(Dispatchers.IO) {
                loadSmImage(activity, path, attachment, db, owner)
            }
        } catch (_: Exception) {
            // Any exception from loading lands here; error is remembered without keys, so its text
            // stays through later changes of path.
            error.value = "Preview unavailable offline"
        }
    }
    val bitmap = image.value
    if (bitmap != null) {
        Image(
            bitmap,
            contentDescription = "Class photo",
            modifier = Modifier.fillMaxWidth().height(110.dp),
            contentScale = ContentScale.Crop,
        )
    } else {
        // The loading text shows until either a bitmap or an error arrives.
        Text(if (error.value.isBlank()) "Loading preview…" else error.value, fontSize = 11.sp)
    }
}
