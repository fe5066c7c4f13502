/*
 * Stand-in for the EPEP and UPBOCW training workspace's services, part of ServiceStub and on its
 * Field API, with the classes of workspace.json beside this file (dates counted from today at the
 * service's UTC offset), kept in memory while it runs. "bootstrap" gives the programme's classes
 * (with serverUtcOffsetMinutes and canStartOffline) and the record kinds it uses, "reports" its
 * class and attendance counts, "class_details" one of its classes with the participants and their
 * attendance, and the schemes it offers with their registrations (any other class goes to the
 * class_details before it). Through the Field API's sync (SyncDesk), CLASS_START, CLASS_END,
 * ATTENDANCE, SET_CLASS_DATE, COMPLETE_CLASS and COMPLETE_BATCH records change their class, refused
 * for review (409) when the class is not at the step they need; records about other classes change
 * nothing here.
 */
package stubserver

import java.io.File
import java.time.LocalDate
import java.time.ZoneOffset
import org.json.JSONArray
import org.json.JSONObject

fun ServiceStub.trainingWorkspace(dataFile: File = File("stubs/server/workspace.json")) {
    val data = JSONObject(dataFile.readText())
    val offset = data.getInt("serverUtcOffsetMinutes")
    val classes = data.getJSONArray("classes").let { rows -> List(rows.length()) { rows.getJSONObject(it) } }
    classes.forEach { item -> item.optJSONArray("schemes")?.let { sync.schemes[item.getInt("classId")] = it } }
    fun mine(programme: String) = classes.filter { it.getString("programme") == programme }
    // An owner is "programme-userId", as the sign-in issues it.
    fun classOf(owner: String, payload: JSONObject) = mine(owner.substringBefore('-').uppercase()).firstOrNull { it.getInt("classId") == payload.optInt("classId") }
    fun status(item: JSONObject) = item.optString("status", "Scheduled")
    fun row(item: JSONObject) = JSONObject().put("classId", item.getInt("classId")).put("batchId", item.getInt("batchId")).put("day", item.getInt("day"))
        .put("title", item.getString("title")).put("venue", item.getString("venue")).put("status", status(item))
        .put("date", item.optString("date").ifBlank { LocalDate.now(ZoneOffset.ofTotalSeconds(offset * 60)).plusDays(item.getLong("dayOffset")).toString() })
        .put("canStartOffline", item.getBoolean("canStartOffline")).put("serverUtcOffsetMinutes", offset)
        .put("participantCount", item.getJSONArray("participants").length()).put("batchCompleted", item.optBoolean("batchCompleted"))
    fun attendance(item: JSONObject) = item.optJSONObject("attendance") ?: JSONObject().also { item.put("attendance", it) }
    // Each change of a class gives it a new revision, the serverRevision of the receipt.
    fun changed(item: JSONObject) = item.getInt("classId") to "${item.getInt("classId")}.${item.optInt("revision") + 1}".also { item.put("revision", item.optInt("revision") + 1) }
    fun step(kind: String, from: List<String>, change: (JSONObject, JSONObject) -> Unit) {
        sync.appliers[kind] = { owner, _, payload ->
            synchronized(data) {
                classOf(owner, payload)?.let { item ->
                    if (status(item) !in from) throw Refusal(409, "This class is ${status(item)}.", "CLASS_STATE")
                    change(item, payload)
                    changed(item)
                }
            }
        }
    }

    field.actions["bootstrap"] = { call ->
        synchronized(data) {
            JSONObject().put("classes", JSONArray(mine(call.session!!.programme).map(::row)))
                .put("recordKinds", data.getJSONObject("recordKinds").getJSONArray(call.session.programme)).put("serverUtcOffsetMinutes", offset)
        }
    }
    field.actions["reports"] = { call ->
        synchronized(data) {
            val rows = mine(call.session!!.programme)
            fun count(title: String, value: Int) = JSONObject().put("title", title).put("value", value)
            JSONObject().put("reports", JSONArray(listOf(count("Classes", rows.size)) + listOf("Scheduled", "Running", "Ended", "Completed").map { state -> count(state, rows.count { status(it) == state }) } +
                count("Attendance marks", rows.sumOf { attendance(it).length() })))
        }
    }
    val otherClassDetails = field.actions.getValue("class_details")
    field.actions["class_details"] = { call ->
        synchronized(data) {
            val item = classOf(call.session!!.owner, call.body) ?: return@synchronized otherClassDetails(call)
            val names = item.getJSONArray("participants")
            val marks = attendance(item)
            JSONObject().put("class", row(item)).put("revision", "${item.optInt("revision")}")
                .put("participants", JSONArray(List(names.length()) { JSONObject().put("id", it + 1).put("name", names.getString(it)) }))
                .put("schemes", item.optJSONArray("schemes") ?: JSONArray()).put("registrations", sync.registrations(call.session.owner, item.getInt("classId")))
                .put("attendance", JSONArray(marks.keySet().map { JSONObject().put("participantId", it.toInt()).put("status", marks.getString(it)).put("serverRevision", "${item.optInt("revision")}") }))
        }
    }
    step("CLASS_START", listOf("Scheduled")) { item, payload -> item.put("status", "Running").put("startedAt", payload.optString("capturedAt")) }
    step("CLASS_END", listOf("Running")) { item, _ -> item.put("status", "Ended") }
    step("ATTENDANCE", listOf("Running")) { item, payload ->
        if (payload.optInt("participantId") !in 1..item.getJSONArray("participants").length()) throw Refusal(422, "No such participant in this class.", "VALIDATION")
        attendance(item).put("${payload.getInt("participantId")}", payload.optString("attendance", payload.optString("action")))
    }
    step("SET_CLASS_DATE", listOf("Scheduled")) { item, payload -> item.put("date", LocalDate.parse(payload.getString("date")).toString()) }
    step("COMPLETE_CLASS", listOf("Ended")) { item, _ -> item.put("status", "Completed") }
    sync.appliers["COMPLETE_BATCH"] = { owner, _, payload ->
        synchronized(data) {
            val batch = mine(owner.substringBefore('-').uppercase()).filter { payload.optInt("batchId") > 0 && it.getInt("batchId") == payload.optInt("batchId") }
            if (batch.isEmpty()) null
            else {
                if (batch.any { status(it) != "Completed" }) throw Refusal(409, "Every class of the batch must be completed first.", "BATCH_NOT_COMPLETE")
                batch.onEach { it.put("batchCompleted", true) }.map(::changed).last()
            }
        }
    }
}
