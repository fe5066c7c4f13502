/*
 * Stand-in for the SM Live Class part of the services (see ServiceStub.kt): the batches and
 * classes of classes.json beside this file, with class dates counted from today, and the legacy SM
 * actions the app sends about them (class_overview, today_classes, class_details, start_class,
 * end_class, the two location override requests, complete_batch, browser_handoff) plus the Field
 * API's class_details. A start or an end farther from the venue than the tolerance is refused, a
 * class that has started can end, a batch completes once its classes have ended. Changes live in
 * memory while the stand-in runs.
 */
package stubserver

import java.io.File
import java.time.LocalDate
import java.util.Base64
import java.util.UUID
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

/**
 * Registers handlers that read and change the batches and classes parsed once from the data file,
 * on `legacy.actions` and, replacing the handler already registered there, on `field.actions`'s
 * `class_details`. That handler must exist before this runs, since `getValue` throws otherwise.
 * `row` derives each class's view (dates, flags, hint) from its stored status, `dayOffset` and its
 * batch's flags. The changing actions check these before moving a class from Scheduled to Running
 * to Completed. The handlers that touch class state lock on `data`, so their reads and writes of
 * the shared JSON objects do not interleave.
 */
fun ServiceStub.liveClasses(dataFile: File = File("stubs/server/classes.json")) {
    // `batches` holds the same `JSONObject`s as `data`, so a status put on a class here stays in
    // memory and is what later calls to `row` read.
    val data = JSONObject(dataFile.readText())
    val tolerance = data.getDouble("toleranceMeters")
    // A null array gives an empty list rather than throwing.
    fun list(array: JSONArray?) = List(array?.length() ?: 0) { array!!.getJSONObject(it) }
    val batches = list(data.getJSONArray("batches"))
    val usedNonces = HashSet<String>()
    // A class with no stored status counts as Scheduled.
    fun status(item: JSONObject) = item.optString("status", "Scheduled")
    // `all` is true on an empty list, so a batch with no classes counts as ended.
    fun ended(batch: JSONObject) = list(batch.getJSONArray("classes")).all { status(it) == "Completed" }
    // A body without `batchId` reads as 0 and so matches only a batch whose id is 0; any other
    // miss throws `Refusal` 404.
    fun batchOf(body: JSONObject) = batches.firstOrNull { it.getInt("batchId") == body.optInt("batchId") } ?: throw Refusal(404, "No such batch.", "BATCH_NOT_FOUND")
    // The class is found by its day within the batch, not by `classId`; the first match wins if
    // days repeat.
    fun classOf(body: JSONObject): Pair<JSONObject, JSONObject> = batchOf(body).let { batch ->
        batch to (list(batch.getJSONArray("classes")).firstOrNull { it.getInt("day") == body.optInt("day") } ?: throw Refusal(404, "No such class.", "CLASS_NOT_FOUND"))
    }
    // Example: an open batch, a Scheduled class with `dayOffset` 0 gives `canStart` true and
    // "Start the class at the venue."; `dayOffset` 2 gives `canStart` false and the date two days
    // from today.
    fun row(batch: JSONObject, item: JSONObject): JSONObject {
        val offset = item.getInt("dayOffset")
        val state = status(item)
        // A completed or `paidLocked` batch allows neither start nor end in this view.
        val open = !batch.optBoolean("completed") && !batch.optBoolean("paidLocked")
        // A pending override request outranks the status in the hint.
        val hint = when {
            item.has("overrideRequested") -> "${item.getString("overrideRequested")} location override requested; waiting for Admin."
            state == "Running" -> "End the class at the venue with your signature."
            state == "Completed" -> "Class completed."
            offset == 0 -> "Start the class at the venue."
            else -> "Available on ${LocalDate.now().plusDays(offset.toLong())}."
        }
        // Dates are counted from today on each call, so the same class shows a later date on a
        // later day.
        return JSONObject().put("classId", item.getInt("classId")).put("batchId", batch.getInt("batchId")).put("day", item.getInt("day"))
            .put("batchName", batch.getString("batchName")).put("programmeName", batch.getString("programmeName")).put("centreName", batch.getString("centreName"))
            .put("classDate", LocalDate.now().plusDays(offset.toLong()).toString()).put("status", state).put("daysFromToday", offset)
            .put("canStart", open && state == "Scheduled" && offset == 0).put("canEnd", open && state == "Running").put("paidLocked", batch.optBoolean("paidLocked"))
            .put("actionHint", hint).put("participantCount", batch.getJSONArray("participants").length()).put("registrationCount", batch.optInt("registrationCount"))
            .put("startSelfieRequired", item.optBoolean("startSelfieRequired")).put("requiredStartSelfieFaceCount", item.optInt("requiredStartSelfieFaceCount", 1))
            .put("canCompleteBatch", !batch.optBoolean("completed") && ended(batch))
            .put("completionBlocker", if (batch.optBoolean("completed") || ended(batch)) "" else "Every class of the batch must end before the batch completes.")
    }
    fun rows(batch: JSONObject) = JSONArray(list(batch.getJSONArray("classes")).map { row(batch, it) })
    // Metres between the venue and the fix in the body, on a sphere of the Earth's mean radius.
    fun distance(batch: JSONObject, body: JSONObject): Int {
        // Haversine formula on radians. Example: fixes 0.001 degrees of latitude apart give
        // 6,371,000 × 0.00001745 ≈ 111 m.
        val (lat1, lon1) = Math.toRadians(batch.getDouble("latitude")) to Math.toRadians(batch.getDouble("longitude"))
        val (lat2, lon2) = Math.toRadians(body.getDouble("latitude")) to Math.toRadians(body.getDouble("longitude"))
        val h = sin((lat2 - lat1) / 2).pow(2) + cos(lat1) * cos(lat2) * sin((lon2 - lon1) / 2).pow(2)
        // The result is rounded to whole metres before it is compared with the tolerance.
        return (2 * 6_371_000 * asin(sqrt(h))).roundToInt()
    }
    // Returns the distance when it is within tolerance. Equality passes: with a tolerance of 100,
    // 100 m is accepted and 101 m is refused with `START_LOCATION_OUTSIDE_TOLERANCE` or
    // `END_LOCATION_OUTSIDE_TOLERANCE`.
    fun onSite(batch: JSONObject, body: JSONObject, stage: String) = distance(batch, body).also {
        if (it > tolerance) throw Refusal(409, "You are $it m from the venue; the ${stage.lowercase()} must be within ${tolerance.roundToInt()} m. Ask the Admin for a location override.", "${stage}_LOCATION_OUTSIDE_TOLERANCE")
    }

    // A missing, zero or negative `financialYearId` falls back to `currentFinancialYearId`.
    legacy.actions["class_overview"] = { call ->
        val year = call.body.optInt("financialYearId").takeIf { it > 0 } ?: data.getInt("currentFinancialYearId")
        synchronized(data) {
            val chosen = batches.filter { it.getInt("financialYearId") == year }
            JSONObject().put("selectedFinancialYearId", year).put("financialYears", data.getJSONArray("financialYears"))
                .put("classes", JSONArray(chosen.flatMap { batch -> list(rows(batch)) }))
                .put("batches", JSONArray(chosen.map { batch ->
                    val classes = rows(batch)
                    // In `overallStatus`, the batch's `completed` flag wins, then any Running
                    // class, else Scheduled.
                    val states = list(classes).map { it.getString("status") }
                    JSONObject().put("batchId", batch.getInt("batchId")).put("batchName", batch.getString("batchName")).put("programmeName", batch.getString("programmeName"))
                        .put("centreName", batch.getString("centreName")).put("participantCount", batch.getJSONArray("participants").length())
                        .put("registrationCount", batch.optInt("registrationCount")).put("paidLocked", batch.optBoolean("paidLocked"))
                        .put("overallStatus", if (batch.optBoolean("completed")) "Completed" else if ("Running" in states) "Running" else "Scheduled")
                        .put("totalClasses", states.size).put("completedClasses", states.count { it == "Completed" }).put("runningClasses", states.count { it == "Running" })
                        .put("classes", classes)
                }))
        }
    }
    // Ignores the financial year: every batch's classes whose offset is 0.
    legacy.actions["today_classes"] = { _ ->
        synchronized(data) { JSONObject().put("classes", JSONArray(batches.flatMap { batch -> list(rows(batch)).filter { it.getInt("daysFromToday") == 0 } })) }
    }
    legacy.actions["class_details"] = { call -> synchronized(data) { classOf(call.body).let { (batch, item) -> JSONObject().put("classDetails", row(batch, item)) } } }
    legacy.actions["start_class"] = { call ->
        synchronized(data) {
            val (batch, item) = classOf(call.body)
            // `canStart` is checked before the location, so a class that cannot start is refused
            // with 409 whatever the fix.
            if (!row(batch, item).getBoolean("canStart")) throw Refusal(409, "This class cannot start now (${status(item)}).", "CLASS_NOT_STARTABLE")
            // The location is checked before the selfie, so a far-off start is refused without its
            // photo being looked at.
            val metres = onSite(batch, call.body, "START")
            // The selfie check: a JPEG photo, taken for this start alone, of as many persons as the class asks for.
            if (item.optBoolean("startSelfieRequired")) {
                val photo = call.body.optString("selfieBase64")
                // The photo must be a JPEG data URL whose decoded bytes begin with the JPEG start
                // marker `FF D8`; undecodable Base64 becomes null through `runCatching` and fails
                // the check.
                val jpeg = photo.startsWith("data:image/jpeg;base64,") && runCatching { Base64.getDecoder().decode(photo.substringAfter(',')) }.getOrNull()?.take(2) == listOf(0xFF.toByte(), 0xD8.toByte())
                val nonce = call.body.optString("selfieCaptureNonce")
                // The face count is taken as the body reports it.
                if (!jpeg || call.body.optInt("detectedFaceCount") < item.optInt("requiredStartSelfieFaceCount", 1) || nonce.isBlank() || nonce in usedNonces)
                    throw Refusal(422, "Take a new start selfie showing ${item.optInt("requiredStartSelfieFaceCount", 1)} persons.", "START_SELFIE_REQUIRED")
                // The nonce is recorded only after every check passes, so a refused start does not
                // use it up.
                usedNonces += nonce
            }
            // A successful start also clears any pending override request.
            item.put("status", "Running").remove("overrideRequested")
            JSONObject().put("message", "Class started at the venue, $metres m from its centre.")
        }
    }
    legacy.actions["end_class"] = { call ->
        synchronized(data) {
            val (batch, item) = classOf(call.body)
            // Checks run in this order: the class is Running, a signature is given as an image
            // data URL, the fix is within tolerance.
            if (status(item) != "Running") throw Refusal(409, "Only a class that has started can end.", "CLASS_NOT_RUNNING")
            if (!call.body.optString("signature").startsWith("data:image/")) throw Refusal(422, "The trainer's signature is required.", "SIGNATURE_REQUIRED")
            onSite(batch, call.body, "END")
            // A missing `remarks` is stored as an empty string.
            item.put("status", "Completed").put("remarks", call.body.optString("remarks")).remove("overrideRequested")
            JSONObject().put("message", "Class ended.").put("status", "Completed")
        }
    }
    // Registers two actions: the Start request needs a Scheduled class, the End request a Running
    // one.
    for ((action, stage) in listOf("request_start_location_override" to "Start", "request_end_location_override" to "End")) {
        legacy.actions[action] = { call ->
            synchronized(data) {
                val (batch, item) = classOf(call.body)
                if (status(item) != if (stage == "Start") "Scheduled" else "Running") throw Refusal(409, "No ${stage.lowercase()} is waiting for this class.", "OVERRIDE_NOT_NEEDED")
                // The marker stays, and leads the hint, until a start or end succeeds and removes
                // it.
                item.put("overrideRequested", stage)
                // The distance is only reported here, not checked against the tolerance.
                JSONObject().put("message", "$stage-location override request sent to Admin (${distance(batch, call.body)} m from the venue).")
            }
        }
    }
    // A completed batch is refused before the check that all its classes have ended.
    legacy.actions["complete_batch"] = { call ->
        synchronized(data) {
            val batch = batchOf(call.body)
            if (batch.optBoolean("completed")) throw Refusal(409, "This batch is already completed.", "BATCH_COMPLETED")
            if (!ended(batch)) throw Refusal(409, "Every class of the batch must end before the batch completes.", "BATCH_NOT_COMPLETE")
            batch.put("completed", true)
            JSONObject().put("message", "Batch completed.")
        }
    }
    // The programme's web site is not rebuilt: the address names the page and a one-time ticket.
    legacy.actions["browser_handoff"] = { call ->
        val destination = call.body.optString("destination")
        if (destination !in listOf("change-password", "manage-class", "dashboard")) throw Refusal(400, "Unknown page: $destination.", "UNKNOWN_DESTINATION")
        if (destination == "manage-class") batchOf(call.body)
        JSONObject().put("url", "https://program.example/handoff/$destination?batchId=${call.body.optInt("batchId")}&ticket=${UUID.randomUUID()}")
    }
    // The record review's classes (SyncDesk.kt) answer when the class is not one of these.
    val reviewClassDetails = field.actions.getValue("class_details")
    // Finds the batch by `classId` across all batches; when none holds it, the handler registered
    // before answers.
    field.actions["class_details"] = { call ->
        synchronized(data) {
            val batch = batches.firstOrNull { batch -> list(batch.getJSONArray("classes")).any { it.getInt("classId") == call.body.optInt("classId") } }
                ?: return@synchronized reviewClassDetails(call)
            val item = list(batch.getJSONArray("classes")).first { it.getInt("classId") == call.body.optInt("classId") }
            val names = batch.getJSONArray("participants")
            // Participant ids are 1-based positions in the batch's `participants` array, so
            // `["A","B"]` gives ids 1 and 2.
            JSONObject().put("class", row(batch, item)).put("participants", JSONArray(List(names.length()) { JSONObject().put("id", it + 1).put("name", names.getString(it)) }))
        }
    }
}
