/*
 * Merges queued local field records with downloaded server rows, so screens show what the user
 * expects before delivery finishes, and decides which queued records must be delivered before a
 * new one. currentEvent decides whether a record still overrides server data: it is undelivered,
 * or it was acknowledged after the last download. localEvent and classProjection use that test to
 * find or apply pending class changes, and roster layers participant, attendance and deletion
 * records over server participants keyed as "server:id" or "local:id". Payloads are JSON strings
 * parsed again at each use.
 */
package org.obvivio.field.data

import java.time.Instant
import java.time.ZoneOffset
import org.json.JSONObject

object NativeQueue {
    /**
     * Only protocol 1 records count, and a synced one counts only if it was acknowledged after
     * downloadedAt; e.g. acknowledgedAt 500 with downloadedAt 400 stays current, because that
     * download cannot contain it yet.
     */
    fun currentEvent(record: FieldRecord, downloadedAt: Long): Boolean =
        record.syncProtocol == 1 && (record.state in listOf(DeliveryState.PENDING, DeliveryState.SENDING, DeliveryState.AUTH_REQUIRED, DeliveryState.WAITING_SERVICE) || (record.state == DeliveryState.SYNCED && record.acknowledgedAt > downloadedAt))

    /**
     * A payload without classId reads as 0, so it matches a classId of 0.
     */
    fun localEvent(records: List<FieldRecord>, kind: RecordKind, classId: Int, downloadedAt: Long): Boolean =
        records.any { it.kind == kind && JSONObject(it.payload).optInt("classId") == classId && currentEvent(it, downloadedAt) }

    // Copy the class row and overlay any current local date change or reschedule for that class.
    fun classProjection(row: JSONObject, records: List<FieldRecord>, downloadedAt: Long): JSONObject {
        // Round-tripping through a string builds a separate object, so the caller's row is left
        // unchanged.
        val projected = JSONObject(row.toString())
        // Falls back to "id" when classId is missing or not positive.
        val classId = row.optInt("classId").takeIf { it > 0 } ?: row.optInt("id")
        // Sorting by updatedAt lets the latest matching change win, since each match overwrites
        // "date".
        records.filter { currentEvent(it, downloadedAt) }.sortedBy { it.updatedAt }.forEach {
            val p = JSONObject(it.payload)
            if (it.kind == RecordKind.SET_CLASS_DATE && p.optInt("classId") == classId) projected.put("date", p.optString("date")).put("localDateChanged", true)
            // A reschedule matches on batchId and then applies only the plan entry for this class;
            // e.g. an entry {classId 7, newDate D} changes only class 7's date to D.
            if (it.kind == RecordKind.RESCHEDULE_CLASS && p.optInt("batchId") == row.optInt("batchId")) p.optJSONArray("reschedulePlan")?.let { plan -> for (index in 0 until plan.length()) plan.getJSONObject(index).takeIf { entry -> entry.optInt("classId") == classId }?.let { entry -> projected.put("date", entry.optString("newDate")).put("localDateChanged", true) } }
        }
        return projected
    }

    // Offline start is allowed only when the server permits it and the row's date is today at the server's UTC offset.
    fun epepStartDateAllowed(row: JSONObject, anchoredNow: Instant?): Boolean {
        // A missing clock anchor, permission or offset denies the start.
        if (anchoredNow == null || !row.optBoolean("canStartOffline") || !row.has("serverUtcOffsetMinutes")) return false
        val offset = row.optInt("serverUtcOffsetMinutes")
        // Plus or minus 18 hours is the range ZoneOffset.ofTotalSeconds accepts, so larger values
        // are refused here instead of throwing.
        if (offset !in -18 * 60..18 * 60) return false
        // An instant at 23:00 UTC with an offset of 120 minutes falls on the next calendar day
        // here.
        val serverLocalDate = anchoredNow.atOffset(ZoneOffset.ofTotalSeconds(offset * 60)).toLocalDate().toString()
        // take(10) compares only the yyyy-MM-dd prefix, so a date-time string matches on its day.
        return serverLocalDate == row.optString("date").take(10)
    }

    /**
     * Prefers "id" and falls back to "participantId" when it is missing or not positive.
     */
    private fun id(row: JSONObject) = row.optInt("id").takeIf { it > 0 } ?: row.optInt("participantId")
    /**
     * Builds the same key roster uses, preferring the payload's participantId, then the server id
     * assigned to the referenced local participant record, then "local:" plus the local id, so
     * attendance captured before the participant synced still finds its row.
     */
    private fun personKey(payload: JSONObject, records: List<FieldRecord>): String {
        val local = payload.optString("participantLocalId")
        val mapped = records.firstOrNull { it.id == local }?.serverId?.toIntOrNull() ?: 0
        val server = payload.optInt("participantId").takeIf { it > 0 } ?: mapped
        return if (server > 0) "server:$server" else "local:$local"
    }

    // Collect the local ids of pending records that must be delivered before this one.
    fun dependencies(records: List<FieldRecord>, kind: RecordKind, payload: JSONObject, editId: String?): List<String> {
        // The record being edited is excluded so it cannot depend on itself.
        val active = records.filter { it.syncProtocol == 1 && it.id != editId && it.state !in listOf(DeliveryState.SYNCED, DeliveryState.LOCAL_ONLY) }
        val sameClass = active.filter { JSONObject(it.payload).optInt("classId") == payload.optInt("classId") }
        val sameBatch = active.filter { JSONObject(it.payload).optInt("batchId") == payload.optInt("batchId") }
        val ids = mutableSetOf<String>()

        // Records other than date changes and reschedules wait for a pending start of their class.
        if (kind !in listOf(RecordKind.SET_CLASS_DATE, RecordKind.RESCHEDULE_CLASS)) sameClass.filter { it.kind == RecordKind.CLASS_START }.forEach { ids += it.id }
        // Local records referenced directly by the payload must exist on the server first.
        payload.optString("locationLocalId").takeIf(String::isNotBlank)?.let { ids += it }
        payload.optString("participantLocalId").takeIf(String::isNotBlank)?.let { ids += it }
        payload.optString("mediaLocalId").takeIf(String::isNotBlank)?.let { ids += it }
        // Pending date changes and reschedules go first so the server has the new date before
        // other records of that class or batch arrive.
        if (kind !in listOf(RecordKind.SET_CLASS_DATE, RecordKind.RESCHEDULE_CLASS)) {
            sameClass.filter { it.kind == RecordKind.SET_CLASS_DATE }.forEach { ids += it.id }
            sameBatch.filter { it.kind == RecordKind.RESCHEDULE_CLASS }.forEach { ids += it.id }
        }
        if (kind == RecordKind.CLASS_START) {
            sameClass.filter { it.kind == RecordKind.SET_CLASS_DATE }.forEach { ids += it.id }
            sameBatch.filter { it.kind == RecordKind.RESCHEDULE_CLASS }.forEach { ids += it.id }
            val bookedPrevious = payload.optJSONArray("previousClassIds")
            sameBatch.filter { it.kind == RecordKind.CLASS_END }.forEach {
                val p = JSONObject(it.payload)
                // A start on day 3 waits for ends on days 1 and 2; an end with day 0 counts only
                // when listed in previousClassIds.
                val previousDay = p.optInt("day") > 0 && p.optInt("day") < payload.optInt("day")
                val explicitlyBooked = bookedPrevious?.let { array -> (0 until array.length()).any { i -> array.optInt(i) == p.optInt("classId") } } == true
                if (previousDay || explicitlyBooked) ids += it.id
            }
        }
        // A check-out waits for the same person's pending check-in in the class, reading
        // "attendance" and then "action".
        if (kind == RecordKind.ATTENDANCE && payload.optString("attendance", payload.optString("action")).equals("Out", true)) sameClass.filter { it.kind == RecordKind.ATTENDANCE }.forEach {
            val p = JSONObject(it.payload)
            if (p.optString("attendance", p.optString("action")).equals("In", true) && personKey(p, records) == personKey(payload, records)) ids += it.id
        }
        if (kind == RecordKind.EVIDENCE) sameClass.filter { it.kind == RecordKind.MEDIA_DELETE }.forEach { ids += it.id }
        if (kind == RecordKind.SCHEME_REGISTRATION) sameBatch.filter { it.kind == RecordKind.SCHEME_DELETE }.forEach { ids += it.id }
        if (kind == RecordKind.ATTENDANCE_IMPORT) sameBatch.filter { it.kind == RecordKind.PARTICIPANT_IMPORT }.forEach { ids += it.id }
        if (kind in listOf(RecordKind.ATTENDANCE_IMPORT, RecordKind.PARTICIPANT_IMPORT)) sameBatch.filter { it.kind == RecordKind.SET_EXTERNAL_BATCH_CODE }.forEach { ids += it.id }
        // A class end waits for every other pending record of the class except completions.
        if (kind == RecordKind.CLASS_END) sameClass.filter { it.kind !in listOf(RecordKind.COMPLETE_CLASS, RecordKind.COMPLETE_BATCH) }.forEach { ids += it.id }
        if (kind == RecordKind.COMPLETE_CLASS) sameClass.filter { it.kind != RecordKind.COMPLETE_BATCH }.forEach { ids += it.id }
        if (kind == RecordKind.COMPLETE_BATCH) sameBatch.forEach { ids += it.id }
        // Removed again in case a payload field named the edited record's own id.
        ids.remove(editId)
        return ids.toList()
    }

    /**
     * Starts from server participants in download order, then applies local participant records,
     * attendance and deletions.
     */
    fun roster(server: List<JSONObject>, attendance: List<JSONObject>, records: List<FieldRecord>, downloadedAt: Long): List<JSONObject> {
        val merged = linkedMapOf<String, JSONObject>()
        server.forEach { p ->
            val row = JSONObject(p.toString())
            // Uses "status" and falls back to "attendanceStatus" for the row's shown status.
            attendance.firstOrNull { it.optInt("participantId") == id(p) }?.let { a -> row.put("attendanceStatus", a.optString("status", a.optString("attendanceStatus"))).put("attendanceRevision", a.optString("serverRevision")) }
            merged["server:${id(p)}"] = row
        }
        records.filter { it.kind == RecordKind.PARTICIPANT }.sortedBy { it.updatedAt }.forEach { record ->
            val p = JSONObject(record.payload)
            val serverId = record.serverId.toIntOrNull()?.takeIf { it > 0 } ?: id(p)
            val key = if (serverId > 0) "server:$serverId" else "local:${record.id}"
            val serverRow = merged[key]
            // A server row downloaded after the acknowledgement already holds this participant.
            if (serverRow != null && record.state == DeliveryState.SYNCED && record.acknowledgedAt > 0L && downloadedAt >= record.acknowledgedAt) {
                serverRow.put("localId", record.id).put("deliveryState", DeliveryState.SYNCED.title)
            } else {
                // Otherwise the local payload overlays a copy of the server row, or an empty row,
                // skipping fields that only concern delivery.
                val row = serverRow?.let { JSONObject(it.toString()) } ?: JSONObject()
                p.keys().forEach { key -> if (key !in listOf("offlineLease", "capturedAt", "dependsOn")) row.put(key, p.get(key)) }
                if (serverId > 0) row.put("id", serverId).put("participantId", serverId)
                row.put("localId", record.id).put("deliveryState", record.state.title)
                if (record.serverRevision.isNotBlank()) row.put("serverRevision", record.serverRevision)
                merged[key] = row
            }
        }
        // Attendance already contained in the download is skipped, and attendance for a person
        // with no row is dropped.
        records.filter { it.kind == RecordKind.ATTENDANCE && it.state != DeliveryState.NEEDS_REVIEW }.sortedBy { it.updatedAt }.forEach { record ->
            if (record.state == DeliveryState.SYNCED && record.acknowledgedAt > 0L && downloadedAt >= record.acknowledgedAt) return@forEach
            val p = JSONObject(record.payload)
            val key = personKey(p, records)
            merged[key]?.let { row ->
                val value = p.optString("attendance", p.optString("action"))
                // e.g. an unsynced "In" shows as "In · pending sync".
                row.put("attendanceStatus", "$value · ${if (record.state == DeliveryState.SYNCED) "synced" else "pending sync"}").put("localAttendance", value)
                if (value in listOf("In", "Out")) row.put(if (value == "In") "localInOn" else "localOutOn", p.optString("capturedAt"))
            }
        }
        // Deletions remove the row even when already synced; only records needing review or kept
        // local-only are ignored.
        records.filter { it.kind == RecordKind.PARTICIPANT_DELETE && it.state != DeliveryState.NEEDS_REVIEW && it.state != DeliveryState.LOCAL_ONLY }.forEach { merged.remove(personKey(JSONObject(it.payload), records)) }
        return merged.values.toList()
    }
}
