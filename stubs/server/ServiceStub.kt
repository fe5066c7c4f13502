/*
 * Stand-in for the app's back-end services (the legacy SM API and the Field API; the live and
 * drill services join as more endpoints), which can't be had here: one HTTP server on 127.0.0.1 at
 * a free port, on the JDK's com.sun.net.httpserver, for the tests and the README start. Accounts
 * come from services.json beside this file, with their passwords; a sign-in issues a token that
 * every later call must present (401 otherwise). All state lives in memory while it runs.
 *
 * Every endpoint takes one JSON POST whose "action" picks the handler: to add an action, put a
 * handler into legacy.actions or field.actions (or a new Api into apis under its path); a handler
 * returns a JSONObject (sent with "ok": true) or a ByteArray, or throws a Refusal. A later part
 * keeps its handlers and state in a file of its own, as an extension fun ServiceStub.part() that
 * init calls.
 */
package stubserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import org.json.JSONException
import org.json.JSONObject

/** A refused call: the HTTP status, the message the app shows and the service's code. */
class Refusal(val status: Int, message: String, val code: String) : Exception(message)

/** A signed-in account: its user in services.json, the programme, the owner key and the end. */
class Session(val user: JSONObject, val programme: String, val owner: String, val expiresAt: Long)

/** One call: its JSON body, the token it presented, and its session (null only for open actions). */
class Call(val body: JSONObject, val token: String, val session: Session?)

/** One endpoint: handlers by action name; actions in [open] need no token of [tokens]. */
class Api(val tokens: MutableMap<String, Session>) {
    val actions = HashMap<String, (Call) -> Any>()
    val open = HashSet<String>()
}

class ServiceStub(dataFile: File = File("stubs/server/services.json")) : AutoCloseable {
    val data = JSONObject(dataFile.readText())
    val legacyTokens = ConcurrentHashMap<String, Session>()
    val fieldTokens = ConcurrentHashMap<String, Session>()
    /** The legacy SM API, as legacy/ApiClient sends to it. */
    val legacy = Api(legacyTokens)
    /** The Field API, as data/FieldApiClient sends to it; live and drill take the same tokens. */
    val field = Api(fieldTokens)
    /** The endpoints by the paths of the app's service URLs. */
    val apis = mutableMapOf("/MobileApi/SmApi.ashx" to legacy, "/MobileApi/FieldApi.ashx" to field)
    /** The Live Drill service (DrillDesk.kt), under its own path in [apis]. */
    val drill = DrillDesk(this)
    /** The live-class broadcast service (LiveDesk.kt), under its own path in [apis]. */
    val live = LiveDesk(this)
    private val random = SecureRandom()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /** The base URL to give the app's services setting. */
    val url get() = "http://127.0.0.1:${server.address.port}"
    /** The Field API's record sync, uploads and SM class details (SyncDesk.kt). */
    val sync = SyncDesk(this)
    /** The SM planning services: locations, districts, the planning catalogue (PlanningDesk.kt). */
    val planning = PlanningDesk(this)
    /** The support desk's tickets, which synced support records open and answer (SupportDesk.kt). */
    val support = SupportDesk(this)

    init {
        legacy.open += "login"
        legacy.actions["login"] = { call ->
            val user = signIn(call.body, "SM")
            JSONObject().put("token", issue(legacyTokens, user, "SM").first).put("user", JSONObject().put("userId", user.getInt("userId")).put("username", user.getString("username")).put("fullName", user.getString("fullName")))
        }
        legacy.actions["logout"] = { call -> legacyTokens.remove(call.token); JSONObject() }
        field.open += listOf("login", "exchange_sm")
        field.actions["login"] = { call -> val programme = call.body.getString("programme"); fieldSession(signIn(call.body, programme), programme) }
        // The SM sign-in's legacy token is the credential: the same account gets a Field session.
        field.actions["exchange_sm"] = { call ->
            val sm = legacyTokens[call.body.optString("legacyToken")] ?: throw Refusal(401, "The SM sign-in has ended. Sign in again.", "UNAUTHORIZED")
            if (call.body.optString("owner") != sm.owner) throw Refusal(403, "The SM sign-in belongs to another account.", "OWNER_MISMATCH")
            fieldSession(sm.user, "SM")
        }
        field.actions["logout"] = { call -> fieldTokens.remove(call.token); JSONObject() }
        liveClasses()
        trainingWorkspace()
        // Evidence, participants and reschedules join every class's details.
        classEvidence()
        server.createContext("/", ::handle)
        server.executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        server.start()
    }

    fun users(): List<JSONObject> = data.getJSONArray("users").let { rows -> List(rows.length()) { rows.getJSONObject(it) } }

    private fun signIn(body: JSONObject, programme: String): JSONObject {
        val user = users().firstOrNull { it.getString("username").equals(body.optString("username"), ignoreCase = true) }
        if (user == null || user.getString("password") != body.optString("password")) throw Refusal(401, "Invalid user name or password.", "INVALID_CREDENTIALS")
        val programmes = user.getJSONArray("programmes")
        if ((0 until programmes.length()).none { programmes.getString(it) == programme }) throw Refusal(403, "This account is not registered for $programme.", "PROGRAMME_DENIED")
        return user
    }

    private fun issue(tokens: MutableMap<String, Session>, user: JSONObject, programme: String): Pair<String, Session> {
        val token = ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        val session = Session(user, programme, "${programme.lowercase()}-${user.getInt("userId")}", System.currentTimeMillis() + 12 * 60 * 60_000L)
        tokens[token] = session
        return token to session
    }

    private fun fieldSession(user: JSONObject, programme: String): JSONObject {
        val (token, session) = issue(fieldTokens, user, programme)
        return JSONObject().put("token", token).put("userId", user.getInt("userId")).put("owner", session.owner).put("username", user.getString("username")).put("fullName", user.getString("fullName")).put("expiresAt", session.expiresAt)
    }

    private fun handle(exchange: HttpExchange) {
        val (status, type, bytes) = try {
            val api = apis[exchange.requestURI.path] ?: throw Refusal(404, "No service at ${exchange.requestURI.path}.", "NOT_FOUND")
            val body = JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
            val action = body.optString("action")
            val handler = api.actions[action] ?: throw Refusal(400, "Unknown action: $action.", "UNKNOWN_ACTION")
            val token = exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")
            // A session serves only its own programme, where the call names one.
            val session = api.tokens[token]?.takeIf { it.expiresAt > System.currentTimeMillis() && (!body.has("programme") || it.programme == body.getString("programme")) }
            if (session == null && action !in api.open) throw Refusal(401, "Your session has ended. Sign in again.", "UNAUTHORIZED")
            when (val result = handler(Call(body, token, session))) {
                is ByteArray -> Triple(200, "application/octet-stream", result)
                else -> Triple(200, JSON, (result as JSONObject).put("ok", true).toString().toByteArray())
            }
        } catch (refusal: Refusal) {
            Triple(refusal.status, JSON, JSONObject().put("ok", false).put("message", refusal.message).put("code", refusal.code).toString().toByteArray())
        } catch (error: JSONException) {
            Triple(400, JSON, JSONObject().put("ok", false).put("message", "Invalid request: ${error.message}").put("code", "INVALID_REQUEST").toString().toByteArray())
        } catch (error: Exception) {
            Triple(500, JSON, JSONObject().put("ok", false).put("message", "Service error: $error").put("code", "SERVER_ERROR").toString().toByteArray())
        }
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    override fun close() = server.stop(0)

    private companion object { const val JSON = "application/json; charset=utf-8" }
}
