/*
 * Imports the chosen image as a ParticipantPhoto attachment on the IO dispatcher and puts the
 * resulting attachment JSON into the form's photo state.
 */
package org.obvivio.field

import android.app.Activity
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.obvivio.field.data.FieldAttachmentStore
import org.json.JSONObject

internal suspend fun pickPhoto(activity: Activity, uri: Uri, photo: MutableState<JSONObject?>) {
    photo.value = withContext(Dispatchers.IO) { FieldAttachmentStore(activity).import(uri, "ParticipantPhoto") }
}
