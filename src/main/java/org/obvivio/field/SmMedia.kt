/*
 * Renders the media evidence screen: photos from the camera or gallery, one video, and, when
 * required, a signed attendance document, each staged in local state and then sent through the
 * save callback as an evidence payload. Approved items come from the detail's "evidence" rows and
 * can be removed through a confirmation dialog that calls delete. Evidence records not yet synced
 * are listed at the end. Every asynchronous action goes through work, which shares one busy flag
 * and one error message across all buttons.
 */
package org.obvivio.field

import android.Manifest
import android.app.Activity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.obvivio.field.data.DeliveryState
import org.obvivio.field.data.FieldAttachmentStore
import org.obvivio.field.data.FieldDatabase
import org.obvivio.field.data.FieldRecord
import org.obvivio.field.data.RecordKind
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.UUID

/**
 * Staged items live only in this composable's state. The save and delete callbacks receive JSON
 * objects. When readOnly is true, every add, submit and remove-uploaded button is disabled.
 */
@Composable
fun SmMedia(
    activity: Activity,
    db: FieldDatabase,
    owner: String,
    detail: JSONObject,
    records: List<FieldRecord>,
    readOnly: Boolean,
    save: suspend (JSONObject) -> Unit,
    delete: suspend (JSONObject) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // A single flag for all actions, so while any one runs, every button that checks enabled is
    // disabled and the progress bar shows.
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val photos = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val video = remember { mutableStateOf<JSONObject?>(null) }
    val document = remember { mutableStateOf<JSONObject?>(null) }
    val confirmDelete = remember { mutableStateOf<JSONObject?>(null) }
    val attachments = remember { FieldAttachmentStore(activity) }
    // The name is saveable so it survives activity recreation while the camera app is open. The
    // TakePicture callback then still points at the file the camera wrote.
    val cameraName = rememberSaveable { "sm-class-${UUID.randomUUID()}.jpg" }
    val cameraFile = remember(cameraName) {
        // The cache/camera directory is created before a FileProvider URI is made for the file.
        // The authority is the package name plus ".fileprovider".
        File(File(activity.cacheDir, "camera").apply { mkdirs() }, cameraName)
    }
    // The file is passed to addCameraPhoto only when the camera reports success. A cancelled
    // capture adds nothing.
    val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { success ->
        if (success) work(scope, busy, error) { addCameraPhoto(cameraFile, photos, attachments) }
    }
    // Permission is requested on every Take Photo tap. The camera is launched only after a grant,
    // writing into cameraFile.
    val cameraPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            takePicture.launch(
                FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", cameraFile),
            )
        } else {
            error.value = "Camera permission is required to take a photo."
        }
    }
    val pickGallery = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments(),
    ) { uris ->
        if (uris.isNotEmpty()) {
            // An empty list means the picker was cancelled, so no work is started.
            work(scope, busy, error) { addGalleryPhotos(uris, photos, attachments) }
        }
    }
    val pickVideo = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) work(scope, busy, error) { pickVideo(activity, uri, video) }
    }
    val pickDocument = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) work(scope, busy, error) { pickSignedAttendance(attachments, uri, document) }
    }

    // approved holds server-side evidence rows. queued holds local evidence records in any state
    // other than SYNCED.
    val approved = rows(detail, "evidence")
    val queued = records.filter { it.kind == RecordKind.EVIDENCE && it.state != DeliveryState.SYNCED }
    // If mediaRequirements is absent, the empty object makes optInt return 0 and optBoolean return
    // false. The counters then read "/ 0" and the document card stays hidden.
    val requirements = detail.optJSONObject("mediaRequirements") ?: JSONObject()
    val enabled = !busy.value && !readOnly
    // Only an exact type match counts. With requirements photos=3 and videos=1, two "Photo" rows
    // and one "Video" row give "Photos: 2 / 3    Video: 1 / 1".
    val uploadedPhotos = approved.count { it.optString("type") == "Photo" }
    val uploadedVideos = approved.count { it.optString("type") == "Video" }
    Text(
        "Photos: $uploadedPhotos / ${requirements.optInt("photos")}    " +
            "Video: $uploadedVideos / ${requirements.optInt("videos")}",
        color = SmGreen,
        fontWeight = FontWeight.Bold,
    )
    if (error.value.isNotBlank()) Notice(error.value)
    if (busy.value) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())

    SmCard {
        Text("Photos", fontWeight = FontWeight.Bold, fontSize = 20.sp)
        FilledTonalButton(
            enabled = enabled,
            shape = RoundedCornerShape(8.dp),
            onClick = { cameraPermission.launch(Manifest.permission.CAMERA) },
        ) { Text("📷 Take Photo", fontSize = 15.sp) }
        Text("Or choose one or more existing photos from the gallery:", fontSize = 13.sp)
        OutlinedButton(
            enabled = enabled,
            shape = RoundedCornerShape(8.dp),
            onClick = { pickGallery.launch(arrayOf("image/*")) },
        ) { Text("🖼 Choose Photos From Gallery") }
        if (photos.value.isNotEmpty()) {
            Text("${photos.value.size} photos selected", fontSize = 12.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                photos.value.forEach { photo ->
                    Column(Modifier.weight(1f)) {
                        SmImage(activity, db, owner, attachment = photo)
                        TextButton(
                            enabled = !busy.value,
                            shape = RoundedCornerShape(8.dp),
                            onClick = { photos.value = photos.value - photo },
                        ) { Text("Remove") }
                    }
                }
            }
        }
        Button(
            enabled = enabled && photos.value.isNotEmpty(),
            shape = RoundedCornerShape(8.dp),
            onClick = {
                work(scope, busy, error) {
                    // All staged photos go in one payload. The list is cleared only after save
                    // returns, so if save throws, the photos stay staged and the message is shown.
                    save(evidencePayload("Photo", JSONArray(photos.value)))
                    photos.value = emptyList()
                }
            },
        ) { Text("Submit Photos") }
        Text(
            "Photos save on this device first and upload automatically. Pending uploads are listed below.",
            color = teal,
            fontSize = 12.sp,
        )
        HorizontalDivider()
        Text("Uploaded photos", fontWeight = FontWeight.Bold)
        // Uploaded photos are laid out in rows of three.
        approved.filter { it.optString("type") == "Photo" }.chunked(3).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                row.forEach { item ->
                    Column(Modifier.weight(1f)) {
                        SmImage(activity, db, owner, path = item.optString("path"))
                        OutlinedButton(
                            enabled = enabled,
                            shape = RoundedCornerShape(8.dp),
                            onClick = { confirmDelete.value = item },
                        ) { Text("Remove") }
                    }
                }
                // Pads a short last row so every cell keeps one third of the width. For 4 photos,
                // the second row has 1 image and 2 spacers.
                repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }

    SmCard {
        Text("Video", fontWeight = FontWeight.Bold, fontSize = 20.sp)
        Text(
            "Compressed on this device · up to 60 seconds · maximum 20 MB",
            color = teal,
            fontSize = 12.sp,
        )
        OutlinedButton(
            enabled = enabled,
            shape = RoundedCornerShape(8.dp),
            onClick = { pickVideo.launch(arrayOf("video/mp4", "video/webm")) },
        ) { Text(video.value?.optString("name") ?: "Choose Video") }
        Button(
            enabled = enabled && video.value != null,
            shape = RoundedCornerShape(8.dp),
            onClick = {
                work(scope, busy, error) {
                    // The single staged video is wrapped as a one-element array and cleared after
                    // a successful save.
                    save(evidencePayload("Video", JSONArray(listOf(video.value))))
                    video.value = null
                }
            },
        ) { Text("Submit Video") }
        // Each uploaded video gets its own heading and Remove button, with no preview.
        approved.filter { it.optString("type") == "Video" }.forEach { item ->
            Text("Uploaded video", fontWeight = FontWeight.Bold)
            OutlinedButton(
                enabled = enabled,
                shape = RoundedCornerShape(8.dp),
                onClick = { confirmDelete.value = item },
            ) { Text("Remove") }
        }
    }

    // The document card appears only when the requirements ask for signed attendance.
    if (requirements.optBoolean("signedAttendance")) {
        SmCard {
            Text("Signed attendance / document", fontWeight = FontWeight.Bold)
            OutlinedButton(
                enabled = enabled,
                shape = RoundedCornerShape(8.dp),
                onClick = { pickDocument.launch(arrayOf("image/*", "application/pdf")) },
            ) { Text(document.value?.optString("name") ?: "Choose document") }
            Button(
                enabled = enabled && document.value != null,
                shape = RoundedCornerShape(8.dp),
                onClick = {
                    work(scope, busy, error) { saveDocument(save, document) }
                },
            ) { Text("Submit Document") }
        }
    }

    // Each pending record's payload is parsed from its stored string. Its type and delivery state
    // title are shown.
    queued.forEach { record ->
        val payload = JSONObject(record.payload)
        Text("${payload.optString("evidenceType")} · ${record.state.title}", color = teal, fontSize = 12.sp)
        if (payload.optString("evidenceType") == "Photo") {
            /**
             * Only the first attachment of a photo record is previewed. Other evidence types show
             * just the text line.
             */
            payload.optJSONArray("attachments")?.optJSONObject(0)?.let {
                SmImage(activity, db, owner, attachment = it)
            }
        }
    }

    // The dialog is shown while an item is pending confirmation. Dismissing or cancelling clears
    // it without calling delete.
    confirmDelete.value?.let { item ->
        AlertDialog(
            onDismissRequest = { confirmDelete.value = null },
            confirmButton = {
                TextButton(
                    shape = RoundedCornerShape(8.dp),
                    onClick = { work(scope, busy, error) { deleteMedia(delete, item, confirmDelete) } },
                ) { Text("Remove") }
            },
            dismissButton = {
                TextButton(
                    shape = RoundedCornerShape(8.dp),
                    onClick = { confirmDelete.value = null },
                ) { Text("Cancel") }
            },
            title = { Text("Remove media?") },
            text = { Text("This file will be removed.") },
        )
    }
}

/**
 * Runs block in the composition's coroutine scope, so work is cancelled if this composable leaves
 * the screen.
 */
private fun work(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    block: suspend () -> Unit,
) {
    scope.launch {
        busy.value = true
        // Each new action clears the previous error before running.
        error.value = ""
        try {
            block()
        } catch (caught: Exception) {
            // An exception with a null message becomes an empty string. Notice is then not shown,
            // because the screen checks isNotBlank.
            error.value = caught.message.orEmpty()
        } finally {
            // The finally block resets busy on success and on failure, so buttons are re-enabled
            // either way.
            busy.value = false
        }
    }
}

/** An evidence record's payload: its type and the attachments it adds. */
fun evidencePayload(type: String, attachments: JSONArray): JSONObject =
    JSONObject().put("evidenceType", type).put("attachments", attachments)
