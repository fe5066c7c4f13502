/*
 * Stand-in for what the Field API keeps of a class's evidence, participants, scheme registrations
 * and reschedules, part of ServiceStub, in memory while it runs. Through SyncDesk's appliers it
 * applies the synced records: EVIDENCE (each attachment becomes a media item with its path; a
 * replacement names the item it replaces; signed attendance must be based on the class's current
 * evidence revision), MEDIA_DELETE, PARTICIPANT (a name is required), PARTICIPANT_DELETE,
 * SCHEME_DELETE (SyncDesk itself checks and keeps the registrations) and RESCHEDULE_CLASS (the
 * plan's new dates). The Field API's "class_details" answers as before with these applied (and the
 * training workspace's "bootstrap" with the moved dates), the media requirements and participant
 * fields of evidence.json beside this file; "reschedule_preview"
 * plans a class's move (and its batch's later classes', when asked) over the account's classes
 * (SM's overview, or the training workspace's bootstrap where the stand-in has one); "image"
 * sends the bytes of a stored photo or video by its path.
 */
package stubserver

import java.io.File
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.json.JSONObject

fun ServiceStub.classEvidence(dataFile: File = File("stubs/server/evidence.json")) {
    val data = JSONObject(dataFile.readText())
    /** Media items: evidenceId, classId, owner, recordId, evidenceType, path, slot, notes, uploadId. */
    val media = ArrayList<JSONObject>()
    /** Participants added or changed, by classId and id; removed ones carry "removed". */
    val people = ArrayList<JSONObject>()
    /** Signed attendance changes by classId; dates moved by classId. */
    val revisions = HashMap<Int, Int>()
    val dates = HashMap<Int, String>()
    var nextId = 9001
    fun list(array: JSONArray?) = List(array?.length() ?: 0) { array!!.getJSONObject(it) }
    fun gone(what: String): Nothing = throw Refusal(404, "This $what is no longer on the service.", "NOT_FOUND")
    fun mediaOf(owner: String, payload: JSONObject) = media.firstOrNull {
        it.getString("owner") == owner && it.getInt("classId") == payload.optInt("classId") && when {
            payload.optString("mediaLocalId").isNotBlank() -> it.getString("recordId") == payload.getString("mediaLocalId")
            payload.optInt("mediaId") > 0 -> it.getInt("evidenceId") == payload.getInt("mediaId")
            else -> it.getString("slot") == payload.optString("slot") || it.getString("path") == payload.optString("path")
        }
    }
    fun personOf(owner: String, payload: JSONObject) = people.firstOrNull {
        it.getString("owner") == owner && it.getInt("classId") == payload.optInt("classId") &&
            (it.getInt("id") == payload.optInt("participantId") || payload.optString("participantLocalId").let { local -> local.isNotBlank() && it.optString("recordId") == local })
    }

    sync.appliers["EVIDENCE"] = { owner, recordId, payload ->
        synchronized(media) {
            val classId = payload.optInt("classId")
            val type = payload.optString("evidenceType")
            if (type == "SignedAttendance") {
                if (payload.optString("baseRevision", "0") != "${revisions[classId] ?: 0}") throw Refusal(409, "The signed attendance changed on the service. Open the class again.", "REVISION_CONFLICT")
                revisions[classId] = (revisions[classId] ?: 0) + 1
            }
            val replaced = if (payload.optInt("mediaId") > 0 || payload.optString("mediaLocalId").isNotBlank()) mediaOf(owner, payload) ?: gone("media") else null
            if (replaced != null && payload.has("expectedPath") && replaced.getString("path") != payload.getString("expectedPath")) throw Refusal(409, "This media changed on the service.", "REVISION_CONFLICT")
            media.remove(replaced)
            val ids = list(payload.optJSONArray("attachments")).map { attachment ->
                val id = replaced?.getInt("evidenceId") ?: nextId++
                media += JSONObject().put("evidenceId", id).put("classId", classId).put("owner", owner).put("recordId", recordId).put("evidenceType", type).put("type", type)
                    .put("uploadId", attachment.getString("uploadId")).put("path", "/media/${attachment.getString("uploadId")}").put("slot", "${type.lowercase()}-$id").put("notes", payload.optString("notes"))
                id
            }
            (ids.firstOrNull() ?: 0) to "${revisions[classId] ?: 0}"
        }
    }
    sync.appliers["MEDIA_DELETE"] = { owner, _, payload ->
        synchronized(media) {
            val item = mediaOf(owner, payload) ?: gone("media")
            media.remove(item)
            item.getInt("evidenceId") to "deleted"
        }
    }
    sync.appliers["PARTICIPANT"] = { owner, recordId, payload ->
        synchronized(media) {
            if (payload.optString("name").isBlank()) throw Refusal(422, "Enter the participant's name.", "VALIDATION")
            val person = personOf(owner, payload) ?: JSONObject().put("owner", owner).put("classId", payload.optInt("classId"))
                .put("id", payload.optInt("participantId").takeIf { it > 0 } ?: nextId++).put("recordId", recordId).put("serverRevision", 0).also { people += it }
            payload.keys().forEach { key -> if (key !in listOf("attachments", "dependsOn", "capturedAt", "baseRevision", "participantId", "classId", "batchId")) person.put(key, payload.get(key)) }
            list(payload.optJSONArray("attachments")).firstOrNull()?.let { person.put("photoPath", "/media/${it.getString("uploadId")}").put("photoUploadId", it.getString("uploadId")) }
            person.put("serverRevision", person.getInt("serverRevision") + 1)
            person.getInt("id") to "${person.getInt("serverRevision")}"
        }
    }
    sync.appliers["PARTICIPANT_DELETE"] = { owner, _, payload ->
        synchronized(media) {
            val person = personOf(owner, payload) ?: JSONObject().put("owner", owner).put("classId", payload.optInt("classId")).put("id", payload.optInt("participantId")).also { people += it }
            if (person.optBoolean("removed") || person.getInt("id") == 0) gone("participant")
            person.put("removed", true)
            person.getInt("id") to "deleted"
        }
    }
    sync.appliers["SCHEME_DELETE"] = { owner, _, payload ->
        val registration = sync.records.entries.firstOrNull { (_, it) -> it.getString("owner") == owner && it.getString("kind") == "SCHEME_REGISTRATION" && it.getInt("serverId") == payload.optInt("registrationId") } ?: gone("registration")
        sync.records.remove(registration.key)
        payload.optInt("registrationId") to "deleted"
    }
    sync.appliers["RESCHEDULE_CLASS"] = { _, _, payload ->
        synchronized(media) { list(payload.optJSONArray("reschedulePlan")).forEach { dates[it.getInt("classId")] = it.getString("newDate") } }
        payload.optInt("classId") to "1"
    }

    val classDetails = field.actions.getValue("class_details")
    field.actions["class_details"] = { call ->
        val answer = classDetails(call) as JSONObject
        val classId = call.body.optInt("classId")
        val owner = call.session!!.owner
        synchronized(media) {
            answer.optJSONObject("class")?.let { row -> dates[classId]?.let { row.put("classDate", it).put("date", it) } }
            val mine = people.filter { it.getString("owner") == owner && it.getInt("classId") == classId }
            val base = list(answer.optJSONArray("participants")).map { row -> mine.firstOrNull { it.getInt("id") == row.getInt("id") }?.let { JSONObject(row.toString()).apply { it.keys().forEach { key -> put(key, it.get(key)) } } } ?: row }
            val added = mine.filter { person -> base.none { it.getInt("id") == person.getInt("id") } }
            answer.put("participants", JSONArray((base + added).filter { !it.optBoolean("removed") }.map { JSONObject(it.toString()).apply { remove("owner"); remove("removed") } }))
                .put("evidence", JSONArray(media.filter { it.getString("owner") == owner && it.getInt("classId") == classId }.map { JSONObject(it.toString()).apply { remove("owner") } }))
                .put("evidenceRevision", "${revisions[classId] ?: 0}").put("mediaRequirements", data.getJSONObject("mediaRequirements")).put("participantFields", data.getJSONArray("participantFields"))
        }
    }
    // The training workspace's bootstrap lists its classes on their moved dates too.
    field.actions["bootstrap"]?.let { bootstrap ->
        field.actions["bootstrap"] = { call -> (bootstrap(call) as JSONObject).apply { synchronized(media) { list(optJSONArray("classes")).forEach { row -> dates[row.getInt("classId")]?.let { row.put("date", it) } } } } }
    }
    field.actions["reschedule_preview"] = { call ->
        val body = call.body
        if (body.optString("reason").isBlank()) throw Refusal(422, "Choose a reason.", "VALIDATION")
        // The account's classes: SM's overview, or the training workspace's bootstrap (dates as "date") where there is one.
        val overview = if (call.session!!.programme == "SM") legacy.actions["class_overview"] else field.actions["bootstrap"]
        val classes = list((overview?.invoke(Call(JSONObject(), call.token, call.session)) as JSONObject?)?.optJSONArray("classes"))
            .map { row -> JSONObject(row.toString()).apply { put("classDate", dates[row.getInt("classId")] ?: row.optString("classDate", row.optString("date"))) } }
        val moved = classes.firstOrNull { it.getInt("classId") == body.optInt("classId") } ?: gone("class")
        val newDate = runCatching { LocalDate.parse(body.getString("newDate")) }.getOrNull() ?: throw Refusal(422, "Enter a valid new date.", "VALIDATION")
        if (newDate.isBefore(LocalDate.now())) throw Refusal(422, "The new date cannot be in the past.", "VALIDATION")
        val shift = ChronoUnit.DAYS.between(LocalDate.parse(moved.getString("classDate")), newDate)
        val plan = classes.filter { it === moved || body.optBoolean("rescheduleRemaining") && it.getInt("batchId") == moved.getInt("batchId") && it.getInt("day") > moved.getInt("day") }
        JSONObject().put("classId", moved.getInt("classId")).put("batchId", moved.getInt("batchId")).put("reschedulePlan", JSONArray(plan.sortedBy { it.getInt("day") }.map {
            JSONObject().put("classId", it.getInt("classId")).put("day", it.getInt("day")).put("oldDate", it.getString("classDate")).put("newDate", LocalDate.parse(it.getString("classDate")).plusDays(shift).toString())
        }))
    }
    field.actions["image"] = { call -> sync.uploaded(call.body.optString("path").substringAfter("/media/")) ?: gone("media") }
}
