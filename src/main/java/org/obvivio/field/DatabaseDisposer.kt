/*
 * Closes the wrapped field database when the enclosing Compose effect is disposed.
 */
package org.obvivio.field

import androidx.compose.runtime.DisposableEffectResult
import org.obvivio.field.data.FieldDatabase

class DatabaseDisposer(private val db: FieldDatabase) : DisposableEffectResult {
    override fun dispose() = db.close()
}
