/*
 * Finds a stored attachment descriptor for an SM photo and decodes it into a thumbnail bitmap. The
 * descriptor comes from the supplied attachment, then from the owner's cached snapshot, then from
 * a fresh download.
 */
package org.obvivio.field

import android.app.Activity
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import org.obvivio.field.data.FieldApiClient
import org.obvivio.field.data.FieldAttachmentStore
import org.obvivio.field.data.FieldDatabase
import org.obvivio.field.data.Programme
import org.json.JSONObject
import java.security.MessageDigest

/** Load an SM photo, caching its stored attachment descriptor per owner, and decode it into a downsampled thumbnail bitmap. */
suspend fun loadSmImage(activity: Activity, path: String, attachment: JSONObject?, db: FieldDatabase, ownerKey: String): ImageBitmap? {
    val store = FieldAttachmentStore(activity)
    // The hex SHA-256 of the path gives each path one fixed cache key per owner.
    val key = "sm-image-" + MessageDigest.getInstance("SHA-256").digest(path.toByteArray()).joinToString("") { "%02x".format(it) }
    // A supplied attachment is used as given and is not written to the snapshot cache.
    val descriptor = attachment ?: db.snapshot(ownerKey, key)?.let { JSONObject(it.first) } ?: run {
        val downloaded = FieldApiClient(activity).image(Programme.SM, path)
        // The saved descriptor is cached so later calls for this path skip the download.
        store.save(downloaded.inputStream(), "Photo", "image/jpeg", "thumbnail.jpg").also { db.snapshot(ownerKey, key, it.toString()) }
    }
    // inSampleSize 4 divides each dimension by four, so a 2000x1600 photo decodes to 500x400; a
    // failed decode yields null.
    return store.open(descriptor).use { input -> BitmapFactory.Options().apply { inSampleSize = 4 }.let { BitmapFactory.decodeStream(input, null, it) } }?.asImageBitmap()
}
