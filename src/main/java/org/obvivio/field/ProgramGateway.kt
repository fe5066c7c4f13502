package org.obvivio.field

import android.content.Context
import org.obvivio.field.legacy.ApiClient
import org.obvivio.field.legacy.ApiException
import org.obvivio.field.legacy.SecureStore

/**
 * The SM programme through the legacy SM API, with its session in the legacy SecureStore. The
 * account's owner key is "sm-<userId>", the form the Field API gives its SM sessions.
 */
class ProgramGateway(context: Context) {
    private val store = SecureStore(context)
    private val api = ApiClient(store)

    fun login(username: String, password: String) {
        val data = api.login(username, password)
        store.save(data.getString("token"), "sm-${data.getJSONObject("user").getInt("userId")}")
    }

    /** Signs out on the service; the local session goes even when that fails. */
    fun logout() {
        try { api.logout() } finally { store.clear() }
    }

    /** The signed-in account, or null when no one is signed in to SM. */
    fun owner(): String? = store.owner()

    fun legacyToken(): String = store.token() ?: throw ApiException("Secure session is unavailable. Sign in again.", 401)
}
