package org.obvivio.field.data

import android.content.Context
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * The Field API: one JSON POST per call, naming the "action" and the "programme", with the
 * session's token as a bearer token; answers carry "ok": true. EPEP and UPBOCW sessions come from
 * login, the SM one from exchangeSm. A client made with a live or drill URL sends every call to
 * that service instead. A refusal is a FieldApiException; a broken connection stays an IOException.
 */
class FieldApiClient(
    context: Context,
    private val sessions: FieldSessionStore = FieldSessionStore(context),
    liveUrl: String? = null,
    drillUrl: String? = null,
    private val timeoutMs: Int = 30_000
) {
    private val endpoint = serviceUrl(drillUrl ?: liveUrl ?: ENDPOINT)

    fun login(programme: Programme, username: String, password: String): FieldSession =
        open(programme, JSONObject().put("action", "login").put("username", username).put("password", password))

    /** Trades the SM sign-in's legacy token for a Field session of the same account. */
    fun exchangeSm(legacyToken: String, owner: String?): FieldSession =
        open(Programme.SM, JSONObject().put("action", "exchange_sm").put("legacyToken", legacyToken).put("owner", owner))

    /** Ends the programme's session on the service; with none stored there is nothing to end. */
    fun logout(programme: Programme) {
        call(programme, "logout", JSONObject(), sessions.current(programme) ?: return)
    }

    /** Sends a copy of [body]; the caller's object is left as it was. */
    fun call(programme: Programme, action: String, body: JSONObject, session: FieldSession): JSONObject =
        JSONObject(String(send(JSONObject(body.toString()).put("action", action).put("programme", programme.name), session.token), Charsets.UTF_8))

    /** A call with the programme's stored session; without one that is active, sign in again. */
    fun request(programme: Programme, action: String, body: JSONObject = JSONObject()): JSONObject =
        call(programme, action, body, active(programme))

    /** The bytes of the stored image or video at [path]; a larger one than [maxBytes] fails. */
    fun image(programme: Programme, path: String, maxBytes: Int = 8 * 1024 * 1024): ByteArray =
        send(JSONObject().put("action", "image").put("programme", programme.name).put("path", path), active(programme).token, maxBytes)

    private fun active(programme: Programme) = sessions.current(programme)?.takeIf { !it.paused }
        ?: throw FieldApiException("Sign in again to continue.", 401, "SESSION_REQUIRED")

    private fun open(programme: Programme, body: JSONObject): FieldSession {
        val data = JSONObject(String(send(body.put("programme", programme.name), null), Charsets.UTF_8))
        return FieldSession(programme, data.getInt("userId"), data.getString("owner"), data.getString("username"), data.optString("fullName"), data.getString("token"), data.getLong("expiresAt"))
            .also { sessions.save(it) }
    }

    private fun send(body: JSONObject, token: String?, maxBytes: Int = Int.MAX_VALUE - 1): ByteArray {
        val connection = URL(endpoint).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = timeoutMs
            connection.readTimeout = timeoutMs
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            if (token != null) connection.setRequestProperty("Authorization", "Bearer $token")
            connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val status = connection.responseCode
            val bytes = (if (status in 200..299) connection.inputStream else connection.errorStream)?.use { it.readNBytes(maxBytes + 1) } ?: ByteArray(0)
            if (bytes.size > maxBytes) throw IOException("The file is larger than $maxBytes bytes.")
            // Only the service's own answers are JSON; anything else that fails is named by its status.
            val json = if (connection.contentType.orEmpty().startsWith("application/json")) runCatching { JSONObject(String(bytes, Charsets.UTF_8)) }.getOrNull() else null
            if (status in 200..299 && (json == null || json.optBoolean("ok"))) return bytes
            throw FieldApiException(
                json?.optString("message").orEmpty().ifBlank { "The service answered HTTP $status." },
                status,
                json?.optString("code").orEmpty().ifBlank { "HTTP_$status" },
                (connection.getHeaderField("Retry-After")?.toLongOrNull() ?: 0L) * 1000
            )
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        const val ENDPOINT = "https://field.example/MobileApi/FieldApi.ashx"
    }
}

/**
 * The one setting that points every service of the app (the legacy SM API, the Field API, live
 * and drill) at another server, such as the stand-in of the tests and the start: a base URL like
 * http://127.0.0.1:8080, read by [serviceUrl].
 */
const val SERVICES_PROPERTY = "field.services"

/** [url] as the code names it, or with [SERVICES_PROPERTY] set, the same path on that server. */
fun serviceUrl(url: String): String = System.getProperty(SERVICES_PROPERTY)?.let { it.trimEnd('/') + URL(url).path } ?: url
