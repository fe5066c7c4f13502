/*
 * Blocking import of one URI as a "SignedAttendance" attachment; the shown caller runs it on the
 * IO dispatcher.
 */
package org.obvivio.field

import android.net.Uri
import org.obvivio.field.data.FieldAttachmentStore
import org.json.JSONObject

internal fun signedAttendanceImport(store: FieldAttachmentStore, uri: Uri): JSONObject =
    store.import(uri, "SignedAttendance")
