/*
 * Asks the vault on the IO dispatcher whether the state's current PIN matches, returning its
 * Boolean answer.
 */
package org.obvivio.field

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.obvivio.field.data.LocalVault

internal suspend fun verifyPin(
    vault: LocalVault,
    pin: MutableState<String>
) = withContext(Dispatchers.IO) {
    vault.verify(pin.value)
}
