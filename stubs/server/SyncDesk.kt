/*
 * Stand-in for the Field API's record sync and uploads, part of ServiceStub and on its Field API:
 * "sync" stores each record an account sends and answers with its receipt (a repeated request id
 * gets its first receipt; one reused for other content is refused); "operation_status" tells
 * whether a request id has a receipt and whether it was for the same content; "upload_status",
 * "upload_chunk" and "upload_complete" keep an attachment's chunks and complete it only when the
 * joined bytes have the size and sha256 it was announced with; "class_details" gives an SM class of
 * sync.json beside this file with its schemes and the registrations and evidence stored for it.
 * A record naming an attachment that is not completed, or a scheme registration without a
 * screenshot or with a scheme its class does not offer, is sent back for review (422). A scheme
 * registration whose registrationId names one of the account's registrations changes that one
 * (number, scheme, and screenshot when sent); an unknown id is sent back for review (404).
 * [cutReplies] makes the next sync replies break off half-way, after the record is stored.
 */
package stubserver

import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

class SyncDesk(stub: ServiceStub, dataFile: File = File("stubs/server/sync.json")) {
    private val classes = JSONObject(dataFile.readText()).getJSONArray("classes").let { rows -> List(rows.length()) { rows.getJSONObject(it) } }
    /** The schemes each class offers, by classId: sync.json's, and those other parts of the stand-in add. */
    val schemes = ConcurrentHashMap(classes.associate { it.getInt("classId") to it.getJSONArray("schemes") })
    /** By request id: the owner and the request as received, and the receipt sent. */
    private val receipts = ConcurrentHashMap<String, Triple<String, String, JSONObject>>()
    /** The stored records by record id: owner, kind, revision, payload, serverId, serverRevision. */
    val records = ConcurrentHashMap<String, JSONObject>()
    /** The uploads by uploadId: the announced descriptor, the chunks by index and, once completed, the bytes. */
    val uploads = ConcurrentHashMap<String, Upload>()
    /** What a stored record of a kind changes on the service: by kind, from owner, record id and payload to the serverId and serverRevision of its receipt (null: nothing here). */
    val appliers = ConcurrentHashMap<String, (String, String, JSONObject) -> Pair<Int, String>?>()
    /** The next this many sync replies break off half-way. */
    val cutReplies = AtomicInteger()

    class Upload(val descriptor: JSONObject) {
        val chunks = ConcurrentHashMap<Int, ByteArray>()
        @Volatile var bytes: ByteArray? = null
    }

    init {
        val api = stub.field
        api.actions["sync"] = { call ->
            val request = content(call.body)
            val receipt = synchronized(this) {
                val first = receipts[call.body.getString("requestId")]
                if (first != null && first.second != request.toString()) throw Refusal(409, "This request id was already used for other content.", "REQUEST_REUSED")
                first?.third ?: store(call.session!!.owner, request).also { receipts[request.getString("requestId")] = Triple(call.session.owner, request.toString(), it) }
            }
            if (cutReplies.getAndUpdate { maxOf(it - 1, 0) } > 0) JSONObject(receipt.toString()).put("ok", true).toString().let { it.take(it.length / 2).toByteArray() } else JSONObject(receipt.toString())
        }
        api.actions["operation_status"] = { call ->
            val first = receipts[call.body.getString("requestId")]?.takeIf { it.first == call.session!!.owner }
            if (first == null) JSONObject().put("found", false)
            else JSONObject().put("found", true).put("matchesRequest", first.second == content(call.body).toString()).put("receipt", first.third)
        }
        api.actions["upload_status"] = { call ->
            val upload = uploads.getOrPut(call.body.getString("uploadId")) { Upload(JSONObject(call.body.toString())) }
            JSONObject().put("completed", upload.bytes != null).put("receivedChunks", JSONArray(upload.chunks.keys.sorted()))
        }
        api.actions["upload_chunk"] = { call ->
            val upload = uploads[call.body.getString("uploadId")] ?: throw Refusal(404, "Ask for the upload's status first.", "UPLOAD_UNKNOWN")
            upload.chunks[call.body.getInt("chunkIndex")] = Base64.getDecoder().decode(call.body.getString("data"))
            JSONObject().put("chunkIndex", call.body.getInt("chunkIndex"))
        }
        api.actions["upload_complete"] = { call ->
            val upload = uploads[call.body.getString("uploadId")] ?: throw Refusal(404, "Ask for the upload's status first.", "UPLOAD_UNKNOWN")
            val joined = ByteArrayOutputStream().apply { (0 until upload.chunks.size).forEach { write(upload.chunks[it] ?: throw Refusal(422, "Chunk $it is missing.", "UPLOAD_INCOMPLETE")) } }.toByteArray()
            val sha256 = MessageDigest.getInstance("SHA-256").digest(joined).joinToString("") { "%02x".format(it) }
            if (joined.size.toLong() != upload.descriptor.getLong("size") || !sha256.equals(upload.descriptor.getString("sha256"), ignoreCase = true)) throw Refusal(422, "The upload does not match its size and checksum.", "UPLOAD_MISMATCH")
            upload.bytes = joined
            JSONObject().put("uploadId", call.body.getString("uploadId")).put("size", joined.size).put("sha256", sha256)
        }
        api.actions["class_details"] = { call ->
            val row = classes.firstOrNull { it.getInt("classId") == call.body.getInt("classId") } ?: throw Refusal(404, "No such class.", "CLASS_NOT_FOUND")
            fun stored(kind: String) = records.values.filter { it.getString("owner") == call.session!!.owner && it.getString("kind") == kind && it.getJSONObject("payload").optInt("classId") == row.getInt("classId") }
            JSONObject().put("class", row).put("schemes", row.getJSONArray("schemes"))
                .put("registrations", registrations(call.session!!.owner, row.getInt("classId")))
                .put("evidence", JSONArray(stored("EVIDENCE").map { it.getJSONObject("payload") }))
        }
    }

    /** The scheme registrations stored for an account's class, their numbers masked. */
    fun registrations(owner: String, classId: Int) = JSONArray(records.values.filter { it.getString("owner") == owner && it.getString("kind") == "SCHEME_REGISTRATION" && it.getJSONObject("payload").optInt("classId") == classId }.map {
        val p = it.getJSONObject("payload")
        JSONObject().put("id", it.getInt("serverId")).put("participantId", p.optInt("participantId")).put("schemeId", p.optInt("schemeId")).put("numberMasked", p.optString("registrationNumber").let { n -> "*".repeat(maxOf(n.length - 4, 0)) + n.takeLast(4) })
    })

    /** The bytes of a completed upload, or null. */
    fun uploaded(uploadId: String): ByteArray? = uploads[uploadId]?.bytes

    /** The request as the app saved it: the body less the action and programme the client adds. */
    private fun content(body: JSONObject) = JSONObject(body.toString()).apply { remove("action"); remove("programme") }

    private fun store(owner: String, request: JSONObject): JSONObject {
        // A copy: an edit fills in what it leaves as it was, and the request stays as received.
        val payload = JSONObject(request.getJSONObject("payload").toString())
        val attachments = payload.optJSONArray("attachments") ?: JSONArray()
        for (index in 0 until attachments.length()) {
            val attachment = attachments.getJSONObject(index)
            if (uploads[attachment.optString("uploadId")]?.bytes == null) throw Refusal(422, "The attachment ${attachment.optString("name")} has not been uploaded.", "UPLOAD_INCOMPLETE")
        }
        var registrationId: Int? = null
        if (request.getString("kind") == "SCHEME_REGISTRATION") {
            val schemes = this.schemes[payload.optInt("classId")] ?: JSONArray()
            if ((0 until schemes.length()).none { schemes.getJSONObject(it).getInt("id") == payload.optInt("schemeId") }) throw Refusal(422, "Choose a scheme offered for this class.", "VALIDATION")
            // An edit names the account's registration it changes; its number and screenshot stay unless sent.
            val edited = payload.optInt("registrationId").takeIf { it > 0 }?.let { id ->
                records.entries.firstOrNull { (_, it) -> it.getString("owner") == owner && it.getString("kind") == "SCHEME_REGISTRATION" && it.getInt("serverId") == id }
                    ?: throw Refusal(404, "This registration is no longer on the service.", "NOT_FOUND")
            }
            if (attachments.length() == 0 && edited == null) throw Refusal(422, "Add a current screenshot of the portal receipt.", "VALIDATION")
            edited?.let { (key, before) ->
                records.remove(key)
                registrationId = before.getInt("serverId")
                if (payload.optString("registrationNumber").isBlank()) payload.put("registrationNumber", before.getJSONObject("payload").optString("registrationNumber"))
                if (attachments.length() == 0) payload.put("attachments", before.getJSONObject("payload").optJSONArray("attachments"))
            }
        }
        val recordId = request.getString("recordId")
        val applied = appliers[request.getString("kind")]?.invoke(owner, recordId, payload)
        val serverId = applied?.first ?: registrationId ?: records[recordId]?.getInt("serverId") ?: (records.size + 1)
        records[recordId] = JSONObject().put("owner", owner).put("kind", request.getString("kind")).put("revision", request.getInt("revision")).put("payload", payload).put("serverId", serverId)
        return JSONObject().put("recordId", recordId).put("revision", request.getInt("revision")).put("serverId", "$serverId").put("serverRevision", applied?.second ?: "${request.getInt("revision")}").put("message", "Saved on the server.")
    }
}
