package org.obvivio.field

import androidx.compose.foundation.relocation.BringIntoViewRequester

/**
 * Suspends until the scroll request is handled, so call it from a coroutine.
 */
private suspend fun bringEditorIntoView(editor: BringIntoViewRequester) {
    editor.bringIntoView()
}
