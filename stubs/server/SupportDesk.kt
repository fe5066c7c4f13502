/*
 * Stand-in for the Field API's support desk, part of ServiceStub and on its Field API: "support"
 * lists the account's tickets newest first, a page at a time (beforeId: only older ones;
 * nextBeforeId: where the next page starts, 0 after the last); "ticket_details" gives one of its
 * tickets with a page of its log, the newest entries in ascending order (beforeLogId: only older
 * ones; nextBeforeLogId likewise). The tickets start from support.json beside this file; a synced
 * SUPPORT_TICKET record opens a ticket, its screenshot's uploaded bytes kept in [files], and a
 * SUPPORT_REPLY record adds its message to the ticket's log.
 */
package stubserver

import java.io.File
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

class SupportDesk(private val stub: ServiceStub, dataFile: File = File("stubs/server/support.json")) {
    /** The tickets by id: owner, subject, status, createdAt, attachments and the log (ids ascending). */
    val tickets = ConcurrentHashMap<Int, JSONObject>()
    /** The attachments' bytes by uploadId. */
    val files = ConcurrentHashMap<String, ByteArray>()
    private val logIds = AtomicInteger()

    init {
        val seed = JSONObject(dataFile.readText()).getJSONArray("tickets")
        for (index in 0 until seed.length()) {
            val ticket = seed.getJSONObject(index)
            val logs = ticket.remove("logs") as JSONArray
            tickets[ticket.getInt("id")] = ticket.put("owner", "${ticket.getString("programme").lowercase()}-${ticket.getInt("userId")}").put("attachments", JSONArray()).put("logs", JSONArray())
            for (log in 0 until logs.length()) log(ticket, logs.getJSONObject(log))
        }
        stub.sync.appliers["SUPPORT_TICKET"] = ::open
        stub.sync.appliers["SUPPORT_REPLY"] = ::reply
        stub.field.actions["support"] = { call ->
            val before = call.body.optInt("beforeId")
            val older = tickets.values.filter { it.getString("owner") == call.session!!.owner && (before == 0 || it.getInt("id") < before) }.sortedByDescending { it.getInt("id") }
            val page = older.take(PAGE)
            JSONObject().put("tickets", JSONArray(page.map(::summary))).put("nextBeforeId", if (older.size > PAGE) page.last().getInt("id") else 0)
        }
        stub.field.actions["ticket_details"] = { call ->
            val ticket = ticketOf(call.session!!.owner, call.body.getInt("ticketId"))
            val before = call.body.optInt("beforeLogId")
            val logs = ticket.getJSONArray("logs").let { all -> List(all.length()) { all.getJSONObject(it) } }.filter { before == 0 || it.getInt("id") < before }
            val page = logs.takeLast(LOG_PAGE)
            JSONObject().put("ticket", summary(ticket).put("attachments", ticket.getJSONArray("attachments"))).put("logs", JSONArray(page))
                .put("nextBeforeLogId", if (logs.size > LOG_PAGE) page.first().getInt("id") else 0)
        }
    }

    /**
     * A synced SUPPORT_TICKET of [owner]: a new ticket, its message the first entry and its
     * screenshot's bytes kept; the record sent again is the same ticket. Its id is the server id.
     */
    private fun open(owner: String, recordId: String, payload: JSONObject): Pair<Int, String> = synchronized(this) {
        tickets.values.firstOrNull { it.optString("recordId") == recordId }?.let { return it.getInt("id") to "1" }
        val attachments = payload.optJSONArray("attachments") ?: JSONArray()
        for (index in 0 until attachments.length()) attachments.getJSONObject(index).getString("uploadId").let { id -> files[id] = stub.sync.uploaded(id)!! }
        val ticket = JSONObject().put("id", (tickets.keys.maxOrNull() ?: 0) + 1).put("recordId", recordId).put("owner", owner).put("subject", payload.getString("subject"))
            .put("status", "Open").put("createdAt", Instant.now().toString()).put("attachments", attachments).put("logs", JSONArray())
        tickets[ticket.getInt("id")] = ticket
        log(ticket, JSONObject().put("author", author(owner)).put("message", payload.getString("message")).put("attachment", attachments.optJSONObject(0)?.optString("name")))
        ticket.getInt("id") to "1"
    }

    /** A synced SUPPORT_REPLY of [owner]: its message joins the ticket's log, once; the ticket's id is the server id. */
    private fun reply(owner: String, recordId: String, payload: JSONObject): Pair<Int, String> = synchronized(this) {
        val ticket = ticketOf(owner, payload.getInt("ticketId"))
        val logs = ticket.getJSONArray("logs")
        if ((0 until logs.length()).none { logs.getJSONObject(it).optString("recordId") == recordId }) log(ticket, JSONObject().put("recordId", recordId).put("author", author(owner)).put("message", payload.getString("message")))
        ticket.getInt("id") to "1"
    }

    /** The full name of the user whose owner key ("sm-101") is [owner]. */
    private fun author(owner: String) = stub.users().first { it.getInt("userId") == owner.substringAfter('-').toInt() }.getString("fullName")

    private fun ticketOf(owner: String, id: Int) = tickets[id]?.takeIf { it.getString("owner") == owner } ?: throw Refusal(404, "No such ticket.", "TICKET_NOT_FOUND")

    private fun log(ticket: JSONObject, entry: JSONObject) {
        if (!entry.has("createdAt")) entry.put("createdAt", Instant.now().toString())
        ticket.getJSONArray("logs").put(entry.put("id", logIds.incrementAndGet()))
        ticket.put("updatedAt", entry.getString("createdAt"))
    }

    private fun summary(ticket: JSONObject) = JSONObject().put("id", ticket.getInt("id")).put("subject", ticket.getString("subject"))
        .put("status", ticket.getString("status")).put("createdAt", ticket.getString("createdAt")).put("updatedAt", ticket.getString("updatedAt"))

    private companion object { const val PAGE = 5; const val LOG_PAGE = 5 }
}
