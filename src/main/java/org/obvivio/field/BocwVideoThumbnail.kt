/*
 * Returns a video thumbnail as a Compose ImageBitmap, cached per owner in the database's
 * snapshots. A stored snapshot is decoded from the attachment store and returned directly;
 * otherwise the video bytes are read locally or downloaded, a frame is taken by bocwVideoFrame,
 * and the frame is saved as a JPEG whose descriptor is recorded for later calls.
 */
package org.obvivio.field

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import org.obvivio.field.data.FieldApiClient
import org.obvivio.field.data.FieldAttachmentStore
import org.obvivio.field.data.FieldDatabase
import org.obvivio.field.data.Programme
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.security.MessageDigest

internal suspend fun bocwVideoThumbnail(attachment: JSONObject?, row: JSONObject, activity: Activity, db: FieldDatabase, owner: String, programme: Programme): ImageBitmap? {
    // The upload id identifies a local attachment; rows without one fall back to their path.
    val identity = attachment?.optString("uploadId") ?: row.btext("path")
    val digest = MessageDigest.getInstance("SHA-256").digest(identity.toByteArray())
    // Thumbnails are cached in snapshots under a key derived from the source's hash.
    val key = "bocw-video-thumb-" + digest.joinToString("") { "%02x".format(it) }
    val store = FieldAttachmentStore(activity)
    // On a hit this returns early, and yields null if the stored file doesn't decode.
    db.snapshot(owner, key)?.let { JSONObject(it.first) }?.let { descriptor ->
        return store.open(descriptor).use { stream -> BitmapFactory.decodeStream(stream) }?.asImageBitmap()
    }
    // The download passes 20 * 1024 = 20,480 KiB, i.e. 20,971,520 bytes, to the client.
    val source = attachment?.let { descriptor -> store.open(descriptor).use { it.readBytes() } } ?: FieldApiClient(activity).image(programme, row.getString("path"), 20 * 1024 * 1024)
    val thumbnail = bocwVideoFrame(source)
    val bytes = ByteArrayOutputStream().also { thumbnail.compress(Bitmap.CompressFormat.JPEG, 82, it) }.toByteArray()
    val saved = store.save(bytes.inputStream(), "Photo", "image/jpeg", "video-thumbnail.jpg")
    // The snapshot is written only after the save succeeds, so the next call takes the cached
    // branch.
    db.snapshot(owner, key, saved.toString())
    return thumbnail.asImageBitmap()
}
