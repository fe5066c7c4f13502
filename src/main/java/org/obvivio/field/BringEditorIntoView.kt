/*
 * Suspends while the requester scrolls its attached editor into view.
 */
package org.obvivio.field

import androidx.compose.foundation.relocation.BringIntoViewRequester

internal suspend fun bringEditorIntoView(editor: BringIntoViewRequester) {
    editor.bringIntoView()
}
