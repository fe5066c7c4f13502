/*
 * Builds and shows the class media gallery by merging server evidence rows with queued local
 * records into one list of photo and video rows, then rendering them with thumbnails, requirement
 * counts and replace or delete actions. bocwMediaRows decides which row each local change adds,
 * marks or removes. bocwMediaTarget turns a chosen row into the identifiers that a replacement or
 * deletion carries. bocwVideoFrame and BocwMediaPreview turn stored bytes into a thumbnail. The
 * gallery keeps its editor state per draft id and passes saves and deletes to its callbacks as
 * JSON built from those targets.
 */
package org.obvivio.field

import android.app.Activity
import android.graphics.Bitmap
import android.media.MediaDataSource
import android.media.MediaMetadataRetriever
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CloudUpload
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.PermMedia
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material.icons.outlined.Save
import androidx.compose.material.icons.outlined.Sync
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.obvivio.field.data.DeliveryState
import org.obvivio.field.data.FieldDatabase
import org.obvivio.field.data.FieldRecord
import org.obvivio.field.data.NativeQueue
import org.obvivio.field.data.Programme
import org.obvivio.field.data.RecordKind
import org.json.JSONArray
import org.json.JSONObject

/**
 * Returns rows in insertion order. Server rows come first, keyed "server:<evidenceId>". Local rows
 * are keyed "local:<record id>". Putting a value under a key that already exists keeps that row's
 * position, so a pending delete on a server row marks it in place.
 */
internal fun bocwMediaRows(server: List<JSONObject>, records: List<FieldRecord>, downloadedAt: Long): List<JSONObject> {
    val rows = linkedMapOf<String, JSONObject>()
    // Only Photo and Video evidence is kept. Each row is copied before it is changed, and gets
    // mediaId set to its evidenceId so server rows and local rows expose the same id field.
    server.filter { it.btext("evidenceType") in listOf("Photo", "Video") }.forEach { row ->
        rows["server:${row.optInt("evidenceId")}"] = JSONObject(row.toString()).put("mediaId", row.optInt("evidenceId"))
    }
    // The visited set stops the recursion when a record is reached a second time, so each record
    // is appended to ordered once.
    val ordered = mutableListOf<FieldRecord>()
    val visited = mutableSetOf<String>()
    // Records referring to another local media record are ordered after the record they refer to.
    fun visit(r: FieldRecord) {
        if (!visited.add(r.id)) return
        records.firstOrNull { it.id == JSONObject(r.payload).optString("mediaLocalId") }?.let(::visit)
        ordered += r
    }
    // Records go in oldest first by updatedAt, and visit pulls a referenced record in ahead of the
    // record that points at it. For example, a delete aimed at a local photo that was saved later
    // still runs after that photo's row exists.
    records.filter { it.kind in listOf(RecordKind.EVIDENCE, RecordKind.MEDIA_DELETE) }.sortedBy { it.updatedAt }.forEach(::visit)
    ordered.forEach { record ->
        if (record.state == DeliveryState.SYNCED && record.acknowledgedAt <= downloadedAt) return@forEach
        val payload = JSONObject(record.payload)
        val localKey = "local:${payload.btext("mediaLocalId")}"
        // This is the server id that the referenced local record was given, with its "media:"
        // prefix removed. It is null when no such record exists or the record has no server id.
        val serverId = records.firstOrNull { it.id == payload.btext("mediaLocalId") }?.serverId?.removePrefix("media:")
        // A local target is used while its row is still local, otherwise the server row it became.
        val key = if (payload.btext("mediaLocalId").isNotBlank()) {
            // If the referenced record is gone and has no server id, the key becomes
            // "server:null". That key matches no row, so the mark or removal below changes
            // nothing.
            if (rows.containsKey(localKey)) localKey else "server:$serverId"
        } else "server:${payload.optInt("mediaId")}"
        if (record.kind == RecordKind.MEDIA_DELETE) {
            // A synced delete drops the row. An unsynced delete keeps the row but flags
            // deletePending, which the gallery uses to leave it out of the counts and hide its
            // actions.
            if (record.state == DeliveryState.SYNCED) rows.remove(key)
            else rows[key]?.put("deletePending", true)?.put("deliveryState", record.state.title)?.put("message", record.message)
        } else if (payload.btext("evidenceType") in listOf("Photo", "Video")) {
            // When NativeQueue.currentEvent accepts the record, the row it replaces is dropped. So
            // is the server row that this record itself became, so the media is not shown twice.
            if (NativeQueue.currentEvent(record, downloadedAt)) {
                rows.remove(key)
                record.serverId.takeIf { it.startsWith("media:") }?.let { rows.remove("server:${it.substringAfter(':')}") }
            }
            // The payload copy keeps the replacement identifiers that bocwMediaTarget wrote. Rows
            // in NEEDS_REVIEW or LOCAL_ONLY are flagged review, which hides Replace and Delete for
            // them in the gallery.
            rows["local:${record.id}"] = JSONObject(payload.toString()).put("localId", record.id)
                .put("deliveryState", record.state.title).put("message", record.message)
                .put("review", record.state in listOf(DeliveryState.NEEDS_REVIEW, DeliveryState.LOCAL_ONLY))
        }
    }
    return rows.values.toList()
}

/**
 * For a local row, the target carries the upload id of its first attachment. For a server row, it
 * carries the stored path. Either way the target names the exact file being replaced or deleted. A
 * row missing attachments, mediaId or path throws here.
 */
internal fun bocwMediaTarget(row: JSONObject): JSONObject {
    val local = row.btext("localId")
    return if (local.isNotBlank()) JSONObject().put("mediaLocalId", local)
        .put("expectedUploadId", row.getJSONArray("attachments").getJSONObject(0).getString("uploadId"))
    else JSONObject().put("mediaId", row.getInt("mediaId")).put("expectedPath", row.getString("path"))
}

internal fun bocwVideoFrame(bytes: ByteArray): Bitmap {
    // Serves the video straight from the byte array, so the retriever never needs a file on disk.
    val source = object : MediaDataSource() {
        override fun getSize(): Long = bytes.size.toLong()
        override fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int): Int {
            // Returning -1 at or past the end tells the retriever the stream has ended.
            if (position < 0 || position >= bytes.size) return -1
            // Copies no more than what remains after position. For example, with 100 bytes,
            // position 90 and size 32, it copies 10 bytes.
            val count = minOf(size, bytes.size - position.toInt())
            bytes.copyInto(buffer, offset, position.toInt(), position.toInt() + count)
            return count
        }
        override fun close() = Unit
    }
    val retriever = MediaMetadataRetriever()
    return try {
        retriever.setDataSource(source)
        // Takes the sync frame nearest the start, which avoids decoding up to an exact timestamp.
        // A null frame becomes an exception for the caller.
        val frame = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
            ?: error("No video frame available")
        // Shrinks the frame so its longer side is at most 480 and never enlarges it. For example,
        // 1920×1080 gives scale 0.25 and a 480×270 thumbnail, while 320×240 keeps scale 1.
        val scale = minOf(1f, 480f / maxOf(frame.width, frame.height))
        Bitmap.createScaledBitmap(frame, (frame.width * scale).toInt().coerceAtLeast(1), (frame.height * scale).toInt().coerceAtLeast(1), true)
            .also { if (it !== frame) frame.recycle() }
    } finally {
        // Runs on success and on failure, so the retriever's native resources are released even
        // when no frame is found.
        retriever.release()
        source.close()
    }
}

@Composable
internal fun BocwMediaPreview(
    activity: Activity,
    db: FieldDatabase,
    owner: String,
    row: JSONObject,
    programme: Programme? = Programme.UPBOCW,
) {
    val attachment = row.optJSONArray("attachments")?.optJSONObject(0)
    if (row.btext("evidenceType") == "Photo") {
        // Photos are drawn by BocwPhoto. A null programme falls back to UPBOCW.
        BocwPhoto(activity, db, owner, row.btext("path"), attachment, programme ?: Programme.UPBOCW)
        return
    }
    // The whole row serves as the key, so any change to its attachment or state reloads the
    // thumbnail.
    val key = row.toString()
    val bitmap = remember(key) { mutableStateOf<ImageBitmap?>(null) }
    val message = remember { mutableStateOf("Loading video thumbnail…") }
    LaunchedEffect(key) {
        try {
            bitmap.value = withContext(Dispatchers.IO) {
                val local = attachment?.btext("mimeType").orEmpty().also {
                    // Only mp4 or webm attachments with a localId pass. Anything else throws here
                    // and ends up in the generic "unavailable" message below.
                    require(it in listOf("video/mp4", "video/webm") && attachment?.btext("localId").orEmpty().isNotBlank())
                }
                // A missing blob yields a null bitmap, which shows "Video thumbnail unavailable"
                // rather than the connect hint.
                db.mediaBlob(attachment!!.btext("localId"), owner, local)?.decompress()?.let { bocwVideoFrame(it).asImageBitmap() }
            }
            if (bitmap.value == null) message.value = "Video thumbnail unavailable"
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            message.value = "Video thumbnail unavailable. Connect to download or check the selected video."
        }
    }
    bitmap.value?.let { Image(it, "Video thumbnail", Modifier.fillMaxWidth().height(150.dp), contentScale = ContentScale.Fit) }
        ?: Text(message.value, fontSize = 12.sp)
}

@Composable
internal fun BocwMediaGallery(
    activity: Activity,
    db: FieldDatabase,
    owner: String,
    detail: JSONObject,
    records: List<FieldRecord>,
    downloadedAt: Long,
    draft: FieldRecord?,
    editable: Boolean,
    busy: Boolean,
    save: (JSONObject) -> Unit,
    delete: (JSONObject) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val editor = remember { BringIntoViewRequester() }
    val original = draft?.let { JSONObject(it.payload) }
    // Editor state is rebuilt whenever the draft id changes. A draft whose type is neither Photo
    // nor Video starts as Photo.
    val kind = remember(draft?.id) { mutableStateOf(original?.btext("evidenceType")?.takeIf { it == "Photo" || it == "Video" } ?: "Photo") }
    // A draft that already names mediaId or mediaLocalId was a replacement, so its payload is
    // restored as the target. Otherwise the editor adds new media.
    val target = remember(draft?.id) { mutableStateOf(original?.takeIf { it.optInt("mediaId") > 0 || it.btext("mediaLocalId").isNotBlank() }) }
    val file = remember(draft?.id) { mutableStateOf<JSONObject?>(original?.optJSONArray("attachments")?.optJSONObject(0)) }
    val note = remember(draft?.id) { mutableStateOf(original?.btext("notes").orEmpty()) }
    val importing = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val removing = remember { mutableStateOf<JSONObject?>(null) }
    // The picked document goes to filePicker, which receives the kind, file, importing and error
    // states to update.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { scope.launch { filePicker(importing, activity, it, kind, file, error) } }
    }
    // The capture file name is fixed for the life of this composition, so each photo taken here
    // writes to the same path.
    val cameraFile = remember { File(File(activity.cacheDir, "camera").apply { mkdirs() }, "bocw-media-${UUID.randomUUID()}.jpg") }
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        if (saved) scope.launch { cameraCapture(cameraFile, importing, activity, file, error) }
    }
    // Recomputed on every recomposition from the current server detail and records.
    val mediaRows = bocwMediaRows(detail.rows("evidence"), records, downloadedAt)
    val requirements = detail.optJSONObject("requirements")

    BocwCard("Class media", Icons.Outlined.PermMedia) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            val photos = mediaRows.count { it.btext("evidenceType") == "Photo" && !it.optBoolean("deletePending") }
            // Rows pending deletion are not counted. The required count defaults to 3 only when
            // requirements is absent. If requirements exists but lacks photos, optInt gives 0.
            BocwBadge("Photos $photos / ${requirements?.optInt("photos") ?: 3}", bocwGreen, Icons.Outlined.PhotoCamera)
            val videos = mediaRows.count { it.btext("evidenceType") == "Video" && !it.optBoolean("deletePending") }
            BocwBadge("Videos $videos / ${requirements?.optInt("videos") ?: 1}", bocwBlue, Icons.Outlined.Videocam)
        }
        Text(
            if (editable)
                "Add, replace or delete photos and videos before End Class. Changes save locally and sync automatically."
            else "Media changes are locked after End Class or when this class is read-only.",
            fontSize = 12.sp,
        )
    }

    if (editable) Column(Modifier.bringIntoViewRequester(editor)) {
        BocwCard(if (target.value == null) "Add class media" else "Replace ${kind.value.lowercase()}", Icons.Outlined.CloudUpload) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The chips are disabled during a replacement, so the new file keeps the type of the
            // media it replaces. Switching type clears the chosen file, because its MIME type
            // would no longer match.
            listOf("Photo", "Video").forEach { choice ->
                FilterChip(
                    selected = kind.value == choice,
                    onClick = { kind.value = choice; file.value = null },
                    label = { Text(choice) },
                    enabled = target.value == null && !importing.value && !busy,
                    leadingIcon = { Icon(if (choice == "Photo") Icons.Outlined.PhotoCamera else Icons.Outlined.Videocam, null) },
                )
            }
        }
        if (target.value != null) Text("The original stays on the server until the replacement is accepted.", fontSize = 12.sp)
        OutlinedButton(
            onClick = {
                picker.launch(
                    if (kind.value == "Photo") arrayOf("image/jpeg", "image/png")
                    else arrayOf("video/mp4", "video/webm"),
                )
            },
            Modifier.fillMaxWidth(),
            enabled = !importing.value && !busy,
        ) {
            Icon(Icons.Outlined.FolderOpen, null)
            Text(" " + (file.value?.btext("name") ?: "Choose ${kind.value.lowercase()}"))
        }
        if (kind.value == "Photo") OutlinedButton(
            onClick = {
                runCatching {
                    // The camera writes through a FileProvider URI under the package's
                    // ".fileprovider" authority. Any failure to launch is reported as a
                    // camera-access message.
                    camera.launch(FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", cameraFile))
                }.onFailure { error.value = "Allow camera access to take a photo." }
            },
            enabled = !importing.value && !busy,
        ) {
            Icon(Icons.Outlined.PhotoCamera, null)
            Text(" Take photo", fontSize = 12.sp)
        }
        if (importing.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        file.value?.let { BocwMediaPreview(activity, db, owner, JSONObject().put("evidenceType", kind.value).put("attachments", JSONArray().put(it))) }
        // Notes are cut to 200 characters as they are typed.
        OutlinedTextField(note.value, { note.value = it.take(200) }, Modifier.fillMaxWidth(), label = { Text("Media note (optional)") }, enabled = !importing.value && !busy)
        if (error.value.isNotBlank()) Text(error.value, color = bocwRed, fontSize = 12.sp)
        Button(
            onClick = {
                save((target.value?.let { JSONObject(it.toString()) } ?: JSONObject())
                    .put("evidenceType", kind.value).put("notes", note.value)
                    .put("attachments", JSONArray().put(file.value!!)))
                target.value = null; file.value = null; note.value = ""
            },
            Modifier.fillMaxWidth(),
            enabled = file.value != null && !importing.value && !busy,
        ) {
            Icon(Icons.Outlined.Save, null)
            Text(if (target.value == null) " Save media" else " Save replacement")
        }
        if (target.value != null) TextButton(
            onClick = { target.value = null; file.value = null; note.value = "" },
            enabled = !importing.value && !busy,
        ) { Text("Cancel replacement") }
        }
    }

    mediaRows.forEach { row ->
        key(row.btext("localId").ifBlank { "server:${row.optInt("mediaId")}" }) {
            val type = row.btext("evidenceType")
            BocwCard(type, if (type == "Photo") Icons.Outlined.PhotoCamera else Icons.Outlined.Videocam) {
                BocwMediaPreview(activity, db, owner, row)
                val status = if (row.optBoolean("deletePending")) "Delete · ${row.btext("deliveryState")}"
                else row.btext("deliveryState").ifBlank { "Synced" }
                BocwBadge(status, if (row.optBoolean("deletePending")) bocwRed else bocwGreen, Icons.Outlined.Sync)
                if (row.btext("notes").isNotBlank()) Text(row.btext("notes"), fontSize = 12.sp)
                if (row.btext("message").isNotBlank()) Text(row.btext("message"), fontSize = 12.sp)
                if (editable && !row.optBoolean("deletePending") && !row.optBoolean("review")) Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    OutlinedButton({
                        // Loads the row into the editor with its type and note, but with no file,
                        // so a new file must be chosen. It then scrolls the editor into view.
                        target.value = bocwMediaTarget(row); kind.value = row.getString("evidenceType")
                        file.value = null; note.value = row.btext("notes")
                        scope.launch { editor.bringIntoView() }
                    }, Modifier.weight(1f), enabled = !importing.value && !busy) { Text("Replace") }
                    OutlinedButton({ removing.value = row }, Modifier.weight(1f), enabled = !importing.value && !busy) { Text("Delete") }
                }
            }
        }
    }

    removing.value?.let { row ->
        AlertDialog(
            onDismissRequest = { removing.value = null },
            confirmButton = { TextButton({ delete(bocwMediaTarget(row)); removing.value = null }) { Text("Delete") } },
            dismissButton = { TextButton({ removing.value = null }) { Text("Cancel") } },
            title = { Text("Delete this ${row.btext("evidenceType").lowercase()}?") },
            text = { Text("The media stays on the server until the deletion is accepted.") },
        )
    }
}
