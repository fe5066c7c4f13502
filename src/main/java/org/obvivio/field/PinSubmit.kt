/*
 * Runs one PIN submission, calling done only after the length check and either the new-PIN match
 * and save or the vault check pass.
 */
package org.obvivio.field

import androidx.compose.runtime.MutableState
import org.obvivio.field.data.LocalVault

// Validates the entered PIN, then stores it (new PIN) or checks it against the vault.
internal suspend fun submitPin(
    newPin: Boolean,
    done: () -> Unit,
    busy: MutableState<Boolean>,
    pin: MutableState<String>,
    confirm: MutableState<String>,
    vault: LocalVault,
    message: MutableState<String>
) {
    // Reset in finally, so busy clears on success and failure alike.
    busy.value = true
    try {
        require(pin.value.length in 4..6) { "Enter a local PIN of 4 to 6 digits." }
        if (newPin) {
            require(pin.value == confirm.value) { "PINs do not match." }
            savePin(vault, pin)
        } else {
            check(verifyPin(vault, pin)) { "Incorrect PIN." }
        }
        done()
    } catch (error: Exception) {
        // Failed require or check calls surface their text here; for example, a 3-character PIN
        // shows the length message.
        message.value = error.message ?: "Unable to unlock."
    } finally {
        busy.value = false
    }
}
