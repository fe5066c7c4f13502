/*
 * Signs out of the current programme, clears its stored session and returns to Home in review mode
 * with a status message. The IO block catches a server sign-out error and returns its text as a
 * warning, which is added to that message.
 */
package org.obvivio.field

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.obvivio.field.data.FieldApiClient
import org.obvivio.field.data.FieldSessionStore
import org.obvivio.field.data.Programme

suspend fun RunLogout(
    gateway: ProgramGateway,
    fieldApi: FieldApiClient,
    fieldSessions: FieldSessionStore,
    programme: MutableState<Programme>,
    refresh: MutableIntState,
    review: MutableState<Boolean>,
    message: MutableState<String>,
    supportOpen: MutableState<Boolean>,
    page: MutableState<String>
) {
    val logoutWarning = withContext(Dispatchers.IO) {
        var warning = ""
        // Only SM also signs out of the gateway, and does so before the field API call.
        if (programme.value == Programme.SM) gateway.logout()
        try {
            fieldApi.logout(programme.value)
        } catch (error: Exception) {
            // An exception without a message gives an empty warning, so the final message gets no
            // suffix.
            warning = error.message.orEmpty()
        } finally {
            // The local session is dropped even when the server sign-out fails.
            fieldSessions.clear(programme.value)
        }
        warning
    }
    refresh.intValue++
    review.value = true
    navigate(message, supportOpen, page, "Home")
    // For example, a warning of "timeout" appends " Server sign-out could not be confirmed:
    // timeout".
    message.value = "Signed out on this device. Offline records remain securely stored for this account." + if (logoutWarning.isNotBlank()) " Server sign-out could not be confirmed: $logoutWarning" else ""
}
