package org.obvivio.field

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation

/** The app's root, shown once RequiredPermissions passes. */
@Composable
fun FieldApp(activity: MainActivity) {
    val message = remember { mutableStateOf("") }
    Surface(Modifier.fillMaxSize(), color = paper) {
        FieldLoginScreen(message.value, false) { _, _ -> }
    }
}

@Composable
fun FieldLoginScreen(message: String, busy: Boolean, submit: (String, String) -> Unit) {
    val username = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    PageColumn {
        SectionTitle("Sign in", "Use the user name and password of your programme account.")
        OutlinedTextField(username.value, { username.value = it }, Modifier.fillMaxWidth(), label = { Text("User name") }, singleLine = true)
        OutlinedTextField(password.value, { password.value = it }, Modifier.fillMaxWidth(), label = { Text("Password") }, singleLine = true, visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password))
        Button({ submit(username.value.trim(), password.value) }, Modifier.fillMaxWidth(), enabled = !busy && username.value.isNotBlank() && password.value.isNotBlank()) { Text(if (busy) "Signing in…" else "Sign in") }
        if (message.isNotBlank()) Text(message)
    }
}
