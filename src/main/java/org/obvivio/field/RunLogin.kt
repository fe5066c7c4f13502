/*
 * Signs a user in for the selected programme, with SM going through the gateway and every other
 * programme through the field API client. Afterwards it leaves review mode, returns to Home and
 * bumps the refresh counter. For SM, a field-session exchange follows.
 */
package org.obvivio.field

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.obvivio.field.data.FieldApiClient
import org.obvivio.field.data.FieldSessionStore
import org.obvivio.field.data.Programme

suspend fun RunLogin(
    gateway: ProgramGateway,
    username: String,
    password: String,
    fieldSessions: FieldSessionStore,
    fieldApi: FieldApiClient,
    programme: MutableState<Programme>,
    review: MutableState<Boolean>,
    message: MutableState<String>,
    supportOpen: MutableState<Boolean>,
    page: MutableState<String>,
    refresh: MutableIntState
) {
    // Network and storage calls run on the IO dispatcher; the state writes below run after it
    // returns.
    withContext(Dispatchers.IO) {
        if (programme.value == Programme.SM) {
            gateway.login(username, password)
            // A stored SM session belonging to another account is discarded.
            val smSession = fieldSessions.current(Programme.SM)
            // With nothing stored, the ?. call yields null, so clear also runs unless
            // gateway.owner() is null too.
            if (smSession?.owner != gateway.owner()) {
                fieldSessions.clear(Programme.SM)
            }
        } else {
            fieldApi.login(programme.value, username, password)
        }
    }
    review.value = false
    navigate(message, supportOpen, page, "Home")
    // Bumped here and again after a successful exchange, so SM observers see two refreshes.
    refresh.intValue++
    if (programme.value != Programme.SM) return
    try {
        // Runs only after navigation, so a failed exchange leaves the user signed in and is
        // reported through the message instead of thrown.
        withContext(Dispatchers.IO) { fieldApi.exchangeSm(gateway.legacyToken(), gateway.owner()) }
        refresh.intValue++
    } catch (error: Exception) {
        message.value = "SM is signed in. Supplemental sync service: ${error.message}"
    }
}
