/*
 * Stand-in for the Live Drill service (the app's drill URL, path /MobileApi/FieldDrill.ashx), part
 * of ServiceStub and taking its Field tokens: "today" lists the SM user's running classes of
 * drill.json beside this file; "heartbeat" puts the user on standby with the class and GPS fix it
 * sends and returns the peers on standby, and the Admin's selection once [select] has chosen the
 * user; "join" gives the selected user the call's room URL on the call host and a meeting token;
 * "leave" takes the user off standby and out of the selection. The Admin's choice is [select],
 * which the tests call and the start calls for its -Ddrill option.
 */
package stubserver

import java.io.File
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

class DrillDesk(stub: ServiceStub, dataFile: File = File("stubs/server/drill.json")) {
    private val classes = JSONObject(dataFile.readText()).getJSONArray("classes").let { rows -> List(rows.length()) { rows.getJSONObject(it) } }
    /** The users on standby by user id: the heartbeat's class, fix, name and venue. */
    val standby = ConcurrentHashMap<Int, JSONObject>()
    /** The calls handed out by join, by user id: Url, Token, Version, GroupMode. */
    val calls = ConcurrentHashMap<Int, JSONObject>()
    private var selected = emptySet<String>()
    private var version = 0
    private val random = SecureRandom()

    init {
        val api = Api(stub.fieldTokens)
        stub.apis[PATH] = api
        api.actions["today"] = { call -> JSONObject().put("classes", JSONArray(classesOf(call))) }
        api.actions["heartbeat"] = { call ->
            val user = call.session!!.user
            val row = classesOf(call).firstOrNull { it.getInt("batchId") == call.body.getInt("batchId") } ?: throw Refusal(409, "This class is not running today.", "CLASS_NOT_RUNNING")
            standby[user.getInt("userId")] = JSONObject(call.body.toString()).put("name", user.getString("fullName")).put("venue", row.optString("venue"))
            val peers = standby.filterKeys { it != user.getInt("userId") }.map { (id, peer) -> JSONObject().put("userId", id).put("name", peer.getString("name")).put("venue", peer.getString("venue")) }
            JSONObject().put("peers", JSONArray(peers)).put("state", state(user))
        }
        api.actions["join"] = { call ->
            val user = call.session!!.user
            val state = state(user)
            if (state == null || state.getInt("version") != call.body.optInt("version") || state.getString("room") != call.body.optString("room")) throw Refusal(409, "Admin selection changed", "SELECTION_CHANGED")
            val token = ByteArray(16).also(random::nextBytes).joinToString("") { "%02x".format(it) }
            val ticket = JSONObject().put("Url", "https://$CALL_HOST/${state.getString("room")}").put("Token", token).put("Version", state.getInt("version")).put("GroupMode", state.getBoolean("group"))
            calls[user.getInt("userId")] = ticket
            JSONObject().put("call", ticket)
        }
        api.actions["leave"] = { call ->
            val user = call.session!!.user
            synchronized(this) { selected -= user.getString("username") }
            standby.remove(user.getInt("userId"))
            calls.remove(user.getInt("userId"))
            JSONObject()
        }
    }

    /** The Admin chooses these users (one for a drill with Admin, more for a group drill) for a new call. */
    @Synchronized
    fun select(vararg usernames: String) {
        version++
        selected = usernames.toSet()
    }

    private fun classesOf(call: Call) = classes.filter { it.getInt("userId") == call.session!!.user.getInt("userId") }

    /** The selection a user on standby sees: their class, the version, the room and whether it is a group drill. */
    @Synchronized
    private fun state(user: JSONObject): JSONObject? {
        val own = standby[user.getInt("userId")]
        if (user.getString("username") !in selected || own == null) return null
        return JSONObject().put("batchId", own.getInt("batchId")).put("version", version).put("room", "drill-$version").put("group", selected.size > 1)
    }

    private companion object {
        const val PATH = "/MobileApi/FieldDrill.ashx"
        /** The host the app accepts drill calls on. */
        const val CALL_HOST = "obvivio.torvavel.co"
    }
}
