/*
 * Shows a class photo in Compose, loading it off the main thread from a passed attachment
 * descriptor, from a descriptor cached in the database snapshot for the owner, or else by
 * downloading the image and saving it as an attachment. The decoded bitmap lands in remembered
 * state. Until it arrives, or when loading fails, a text message shows instead.
 */
package org.obvivio.field

import android.app.Activity
import android.graphics.BitmapFactory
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
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.ByteArrayInputStream
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.obvivio.field.data.FieldApiClient
import org.obvivio.field.data.FieldAttachmentStore
import org.obvivio.field.data.FieldDatabase
import org.obvivio.field.data.Programme
import org.json.JSONObject

@Composable
fun BocwPhoto(activity: Activity, db: FieldDatabase, owner: String, path: String = "", attachment: JSONObject? = null, programme: Programme = Programme.UPBOCW, height: Dp = 150.dp) {
    // Keyed on uploadId, owner and path so that a different photo starts blank instead of showing
    // the previous bitmap.
    val bitmap = remember(attachment?.optString("uploadId"), owner, path) { mutableStateOf<ImageBitmap?>(null) }
    val message = remember { mutableStateOf("Loading photo…") }
    // When any of these keys changes, the effect cancels the running load and starts a new one.
    LaunchedEffect(owner, path, attachment?.optString("uploadId")) {
        // Cancellation is rethrown so that leaving composition stops the coroutine. Any other
        // failure, such as a failed download, shows the connect hint.
        try {
            bitmap.value = withContext(Dispatchers.IO) {
                val store = FieldAttachmentStore(activity)
                // Snapshot key: hex SHA-256 of the photo path
                val key = "bocw-photo-" + MessageDigest.getInstance("SHA-256").digest(path.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
                // The explicit attachment comes first, then the cached snapshot JSON, and only
                // then a download whose descriptor is written back to the snapshot, so the next
                // view skips the network.
                val descriptor = attachment ?: db.snapshot(owner, key)?.first?.let { JSONObject(it) }
                    ?: store.save(ByteArrayInputStream(FieldApiClient(activity).image(programme, path)), "Photo", "image/jpeg", "class-photo.jpg").also { db.snapshot(owner, key, it.toString()) }
                // inSampleSize 4 decodes at a quarter of each dimension, so a 4000x3000 photo
                // becomes 1000x750 for the preview.
                val options = BitmapFactory.Options().apply { inSampleSize = 4 }
                store.open(descriptor).use { BitmapFactory.decodeStream(it, null, options) }?.asImageBitmap()
            }
            // A null result means the stream could not be decoded, not that an exception occurred.
            if (bitmap.value == null) message.value = "Photo preview unavailable"
        } catch (c: CancellationException) { throw c } catch (_: Exception) { message.value = "Connect once to download this photo preview" }
    }
    // Below 80 dp, fixed short text in 9 sp replaces the message, so a 60 dp thumbnail always
    // reads "Photo unavailable".
    bitmap.value?.let { Image(it, "Class photo", Modifier.fillMaxWidth().height(height), contentScale = ContentScale.Fit) } ?: Text(if (height < 80.dp) "Photo unavailable" else message.value, fontSize = if (height < 80.dp) 9.sp else 12.sp)
}
