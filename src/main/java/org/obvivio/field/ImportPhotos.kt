/*
 * Imports each URI as a "Photo" attachment, keeping the input order.
 */
package org.obvivio.field

import android.net.Uri
import org.obvivio.field.data.FieldAttachmentStore
import org.json.JSONObject

internal fun importPhotos(uris: List<Uri>, store: FieldAttachmentStore): List<JSONObject> =
    uris.map { store.import(it, "Photo") }
