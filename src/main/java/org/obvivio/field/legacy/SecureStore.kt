package org.obvivio.field.legacy

import android.content.Context
import java.util.UUID

/**
 * The legacy SM session on this device, in the app's private preferences: the install id the
 * service knows the device by, and the token and owner of the signed-in account.
 */
class SecureStore(context: Context) {
    private val prefs = context.getSharedPreferences("sm_secure_store", Context.MODE_PRIVATE)

    /** Made once per install and kept, also across sign-outs. */
    val installId: String = prefs.getString("installId", null)
        ?: UUID.randomUUID().toString().also { prefs.edit().putString("installId", it).apply() }

    fun token(): String? = prefs.getString("token", null)

    fun owner(): String? = prefs.getString("owner", null)

    fun save(token: String, owner: String) = prefs.edit().putString("token", token).putString("owner", owner).apply()

    fun clear() = prefs.edit().remove("token").remove("owner").apply()
}
