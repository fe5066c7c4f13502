/*
 * Shows a PIN form that either sets a first local PIN or unlocks with an existing one. The mode is
 * chosen from whether the vault already holds a PIN. The typed values, a busy flag and a message
 * live in remembered Compose state, and the button hands them, with the vault and the done
 * callback, to submitPin in a coroutine. The button stays disabled while busy is true, and any
 * non-blank message appears under it.
 */
package org.obvivio.field

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import kotlinx.coroutines.launch
import org.obvivio.field.data.LocalVault

/** The local PIN gate: sets a new PIN (entered twice) when the vault has none, else unlocks with it. */
@Composable
fun FieldPinScreen(vault: LocalVault, name: String, done: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Keyed on the vault, so the mode is read once per vault instance and does not flip when a PIN
    // is saved during this composition.
    val newPin = remember(vault) { !vault.hasPin() }
    val pin = remember { mutableStateOf("") }
    val confirm = remember { mutableStateOf("") }
    // This screen only reads the flag to disable the button; it is handed to submitPin along with
    // the other states.
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }
    PageColumn {
        SectionTitle(if (newPin) "Set a local PIN" else "Unlock", if (newPin) "$name, choose a PIN of 4 to 6 digits to unlock the app on this device." else "Enter the local PIN of $name.")
        OutlinedTextField(pin.value, { pin.value = it }, Modifier.fillMaxWidth(), label = { Text("PIN") }, singleLine = true, visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword))
        // The confirmation field exists only in set mode; in unlock mode confirm stays empty but
        // is still passed along.
        if (newPin) OutlinedTextField(confirm.value, { confirm.value = it }, Modifier.fillMaxWidth(), label = { Text("Confirm PIN") }, singleLine = true, visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword))
        // The coroutine runs in rememberCoroutineScope, so it is cancelled when this screen leaves
        // the composition.
        Button({ scope.launch { submitPin(newPin, done, busy, pin, confirm, vault, message) } }, Modifier.fillMaxWidth(), enabled = !busy.value) { Text(if (newPin) "Save PIN" else "Unlock") }
        if (message.value.isNotBlank()) Text(message.value)
    }
}
