package org.obvivio.field.data

import android.content.Context
import org.json.JSONObject

/** The Field API session of each programme on this device, in the app's private preferences. */
class FieldSessionStore(context: Context) {
    private val prefs = context.getSharedPreferences("field_sessions", Context.MODE_PRIVATE)

    fun current(programme: Programme): FieldSession? = prefs.getString(programme.name, null)?.let { JSONObject(it) }?.run {
        FieldSession(programme, getInt("userId"), getString("owner"), getString("username"), getString("fullName"), getString("token"), getLong("expiresAt"), optBoolean("paused"))
    }

    fun all(): List<FieldSession> = Programme.entries.mapNotNull(::current)

    fun save(session: FieldSession) = session.run {
        prefs.edit().putString(programme.name, JSONObject().put("userId", userId).put("owner", owner).put("username", username).put("fullName", fullName).put("token", token).put("expiresAt", expiresAt).put("paused", paused).toString()).commit()
    }

    fun clear(programme: Programme) = prefs.edit().remove(programme.name).commit()

    /** Pauses the session only while it still holds [token]: a newer sign-in stays as it is. */
    fun pause(programme: Programme, token: String) {
        current(programme)?.takeIf { it.token == token }?.let { save(it.copy(paused = true)) }
    }
}
