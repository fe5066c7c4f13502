package org.obvivio.field.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.FileNotFoundException
import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * The device's store: each owner's records per programme, the queue of changes that wait for the
 * server (one per record, with its lease, attempts and next attempt time), and timestamped
 * snapshots of server data. A record's state lives in records; the queue holds what sync needs.
 */
class FieldDatabase(private val context: Context) : SQLiteOpenHelper(context, "field.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE records (id TEXT PRIMARY KEY, owner TEXT NOT NULL, programme TEXT NOT NULL, kind TEXT NOT NULL, revision INTEGER NOT NULL, payload TEXT NOT NULL, state TEXT NOT NULL, updated_at INTEGER NOT NULL, message TEXT NOT NULL, server_id TEXT NOT NULL, server_revision TEXT NOT NULL, sync_protocol INTEGER NOT NULL, acknowledged_at INTEGER NOT NULL)")
        // server_resolution 0 marks an outcome only the server's receipt can settle (canReconcile).
        db.execSQL("CREATE TABLE queue (seq INTEGER PRIMARY KEY AUTOINCREMENT, record_id TEXT NOT NULL UNIQUE, owner TEXT NOT NULL, programme TEXT NOT NULL, revision INTEGER NOT NULL, request TEXT NOT NULL, attempt INTEGER NOT NULL, next_attempt_at INTEGER NOT NULL, lease_token TEXT NOT NULL, lease_until INTEGER NOT NULL, server_resolution INTEGER NOT NULL)")
        db.execSQL("CREATE TABLE snapshots (owner TEXT NOT NULL, key TEXT NOT NULL, value TEXT NOT NULL, saved_at INTEGER NOT NULL, PRIMARY KEY (owner, key))")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    fun records(owner: String, programme: Programme): List<FieldRecord> =
        readableDatabase.rawQuery("SELECT * FROM records WHERE owner = ? AND programme = ? ORDER BY updated_at DESC", arrayOf(owner, programme.name)).use { cursor ->
            generateSequence { if (cursor.moveToNext()) record(cursor) else null }.toList()
        }

    /** Keeps a record on this device only (LOCAL_ONLY): any queued change of it is dropped. */
    fun save(owner: String, programme: Programme, kind: RecordKind, payload: JSONObject, editId: String?): String = transaction {
        val record = store(owner, programme, kind, payload, editId, DeliveryState.LOCAL_ONLY, 0)
        delete("queue", "record_id = ?", arrayOf(record.id))
        record.id
    }

    /**
     * Saves a new revision and queues it with the request the server receives. The payload keeps
     * the ids it must wait for (dependsOn), its first capture time and the base revision.
     */
    fun saveForSync(
        owner: String, programme: Programme, kind: RecordKind, payload: JSONObject, editId: String?,
        baseRevision: String = "", dependencies: List<String> = NativeQueue.dependencies(records(owner, programme), kind, payload, editId),
    ): String = transaction {
        val stored = JSONObject(payload.toString()).put("dependsOn", JSONArray(dependencies))
        if (!stored.has("capturedAt")) stored.put("capturedAt", editId?.let { id -> recordOf(id)?.let { JSONObject(it.payload).optString("capturedAt") } }?.ifBlank { null } ?: Instant.now().toString())
        if (baseRevision.isNotBlank()) stored.put("baseRevision", baseRevision)
        val record = store(owner, programme, kind, stored, editId, DeliveryState.PENDING, 1)
        val request = JSONObject().put("requestId", SyncPolicy.requestId(record.id, record.revision)).put("recordId", record.id)
            .put("kind", kind.name).put("revision", record.revision).put("baseRevision", baseRevision).put("payload", stored)
        // Replacing the row also drops any lease, so an acknowledgement of an older revision fails.
        insertWithOnConflict("queue", null, ContentValues().apply {
            put("record_id", record.id); put("owner", owner); put("programme", programme.name); put("revision", record.revision)
            put("request", request.toString()); put("attempt", 0); put("next_attempt_at", 0L); put("lease_token", ""); put("lease_until", 0L); put("server_resolution", 1)
        }, SQLiteDatabase.CONFLICT_REPLACE)
        record.id
    }

    /** Replaces the payload of a queued record that no send holds; false once its sync has started. */
    fun replaceQueuedRecord(owner: String, id: String, payload: String, baseRevision: Int): Boolean = transaction {
        val record = recordOf(id)?.takeIf { it.owner == owner } ?: return@transaction false
        val free = DatabaseUtils.longForQuery(this, "SELECT COUNT(*) FROM queue WHERE record_id = ? AND lease_until <= ?", arrayOf(id, "${System.currentTimeMillis()}")) > 0
        if (!free) return@transaction false
        val json = JSONObject(payload)
        val dependsOn = json.optJSONArray("dependsOn") ?: JSONArray()
        saveForSync(owner, record.programme, record.kind, json, id, baseRevision.takeIf { it > 0 }?.toString().orEmpty(), List(dependsOn.length()) { dependsOn.getString(it) })
        true
    }

    fun snapshot(owner: String, key: String): Pair<String, Long>? =
        readableDatabase.rawQuery("SELECT value, saved_at FROM snapshots WHERE owner = ? AND key = ?", arrayOf(owner, key)).use {
            if (it.moveToFirst()) it.getString(0) to it.getLong(1) else null
        }

    fun snapshot(owner: String, key: String, value: String) {
        writableDatabase.insertWithOnConflict("snapshots", null, ContentValues().apply {
            put("owner", owner); put("key", key); put("value", value); put("saved_at", System.currentTimeMillis())
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /** A send whose outcome is unknown (blocked for review without server resolution) waits for a receipt check. */
    fun canReconcile(owner: String, id: String): Boolean = DatabaseUtils.longForQuery(readableDatabase,
        "SELECT COUNT(*) FROM queue q JOIN records r ON r.id = q.record_id WHERE q.owner = ? AND q.record_id = ? AND r.state = ? AND q.server_resolution = 0 AND q.lease_until <= ?",
        arrayOf(owner, id, DeliveryState.NEEDS_REVIEW.name, "${System.currentTimeMillis()}")) > 0

    /** Makes a waiting change due now. */
    fun retry(owner: String, id: String) = transaction {
        val waiting = arrayOf(owner, id, DeliveryState.PENDING.name, DeliveryState.WAITING_SERVICE.name)
        execSQL("UPDATE queue SET next_attempt_at = 0 WHERE owner = ? AND record_id = ? AND record_id IN (SELECT id FROM records WHERE state IN (?, ?))", waiting)
        execSQL("UPDATE records SET state = ? WHERE owner = ? AND id = ? AND state IN (?, ?)", arrayOf(DeliveryState.PENDING.name, *waiting))
    }

    /**
     * The plain bytes of a stored media attachment, also one no record holds yet, or null if none is
     * stored. Attachments are kept per device, so owner and mimeType (checked by the caller) select nothing.
     */
    fun mediaBlob(localId: String, owner: String, mimeType: String): ByteArray? = try {
        FieldAttachmentStore(context).open(JSONObject().put("localId", localId)).use { it.readBytes() }
    } catch (missing: FileNotFoundException) {
        null
    }

    /** Leases the receipt check of an uncertain change, or null when there is none. */
    fun prepareReconciliation(owner: String, id: String): PendingChange? = transaction {
        if (canReconcile(owner, id)) lease(id, false) else null
    }

    /**
     * Leases the oldest due change whose dependencies are all synced. A leased change is not handed
     * out again until its lease runs out; review blocks stay until corrected or reconciled.
     */
    fun claimNext(owner: String, programme: Programme): PendingChange? = transaction {
        val now = "${System.currentTimeMillis()}"
        val due = rawQuery("SELECT q.record_id, q.request FROM queue q JOIN records r ON r.id = q.record_id WHERE q.owner = ? AND q.programme = ? AND r.state <> ? AND q.next_attempt_at <= ? AND q.lease_until <= ? ORDER BY q.seq",
            arrayOf(owner, programme.name, DeliveryState.NEEDS_REVIEW.name, now, now)).use { cursor ->
            generateSequence { if (cursor.moveToNext()) cursor.getString(0) to JSONObject(cursor.getString(1)) else null }.toList()
        }
        val next = due.firstOrNull { (_, request) ->
            val dependsOn = request.getJSONObject("payload").optJSONArray("dependsOn") ?: JSONArray()
            (0 until dependsOn.length()).none { DatabaseUtils.longForQuery(this, "SELECT COUNT(*) FROM records WHERE owner = ? AND id = ? AND state <> ?", arrayOf(owner, dependsOn.getString(it), DeliveryState.SYNCED.name)) > 0 }
        } ?: return@transaction null
        lease(next.first, true)
    }

    fun touchLease(change: PendingChange) {
        writableDatabase.execSQL("UPDATE queue SET lease_until = ? WHERE record_id = ? AND lease_token = ?", arrayOf(System.currentTimeMillis() + LEASE_MILLIS, change.recordId, change.leaseToken))
    }

    /**
     * Releases the lease with the record set to state; the change is due again at retryAt. Without
     * server resolution, a NEEDS_REVIEW change can only be settled by its receipt check.
     */
    fun fail(change: PendingChange, state: DeliveryState, message: String, retryAt: Long = System.currentTimeMillis(), allowServerResolution: Boolean = false) = transaction {
        val held = update("queue", ContentValues().apply {
            put("next_attempt_at", retryAt); put("lease_token", ""); put("lease_until", 0L); put("server_resolution", if (allowServerResolution) 1 else 0)
        }, "record_id = ? AND lease_token = ?", arrayOf(change.recordId, change.leaseToken))
        if (held > 0) update("records", ContentValues().apply { put("state", state.name); put("message", message) }, "id = ?", arrayOf(change.recordId))
    }

    /** Accepts the server's receipt of the leased revision: the record is synced and leaves the queue. */
    fun acknowledge(change: PendingChange, response: JSONObject): Boolean {
        if (!SyncPolicy.acceptsAck(change.recordId, change.revision, response.optString("recordId"), response.optInt("revision"))) {
            fail(change, DeliveryState.NEEDS_REVIEW, "The server acknowledged a different revision of this record.")
            return false
        }
        return transaction {
            if (delete("queue", "record_id = ? AND lease_token = ?", arrayOf(change.recordId, change.leaseToken)) == 0) return@transaction false
            update("records", ContentValues().apply {
                put("state", DeliveryState.SYNCED.name); put("message", response.optString("message")); put("server_id", response.optString("serverId"))
                put("server_revision", response.optString("serverRevision")); put("acknowledged_at", System.currentTimeMillis())
            }, "id = ?", arrayOf(change.recordId)) > 0
        }
    }

    fun hasRetryable(owner: String, programme: Programme): Boolean = queued(owner, programme, "r.state IN (?, ?) AND q.next_attempt_at <= ?", DeliveryState.PENDING.name, DeliveryState.SENDING.name, "${System.currentTimeMillis()}")

    fun hasDeferredWork(owner: String, programme: Programme): Boolean = queued(owner, programme, "r.state IN (?, ?) AND q.next_attempt_at > ?", DeliveryState.PENDING.name, DeliveryState.WAITING_SERVICE.name, "${System.currentTimeMillis()}")

    private fun queued(owner: String, programme: Programme, condition: String, vararg values: String) = DatabaseUtils.longForQuery(readableDatabase,
        "SELECT COUNT(*) FROM queue q JOIN records r ON r.id = q.record_id WHERE q.owner = ? AND q.programme = ? AND $condition", arrayOf(owner, programme.name, *values)) > 0

    private fun SQLiteDatabase.lease(id: String, claim: Boolean): PendingChange {
        val token = UUID.randomUUID().toString()
        execSQL("UPDATE queue SET lease_token = ?, lease_until = ?, attempt = attempt + ? WHERE record_id = ?", arrayOf(token, System.currentTimeMillis() + LEASE_MILLIS, if (claim) 1 else 0, id))
        if (claim) execSQL("UPDATE records SET state = ? WHERE id = ?", arrayOf(DeliveryState.SENDING.name, id))
        return rawQuery("SELECT owner, programme, record_id, revision, request, attempt FROM queue WHERE record_id = ?", arrayOf(id)).use {
            it.moveToFirst()
            val request = JSONObject(it.getString(4))
            PendingChange(it.getString(0), Programme.valueOf(it.getString(1)), it.getString(2), it.getInt(3), request,
                request.getJSONObject("payload").optJSONArray("attachments") ?: JSONArray(), it.getInt(5), token)
        }
    }

    private fun SQLiteDatabase.store(owner: String, programme: Programme, kind: RecordKind, payload: JSONObject, editId: String?, state: DeliveryState, syncProtocol: Int): FieldRecord {
        val existing = editId?.let { recordOf(it) }
        val record = FieldRecord(editId ?: UUID.randomUUID().toString(), owner, programme, kind, (existing?.revision ?: 0) + 1, payload.toString(), state,
            System.currentTimeMillis(), "", existing?.serverId.orEmpty(), existing?.serverRevision.orEmpty(), syncProtocol, existing?.acknowledgedAt ?: 0L)
        insertWithOnConflict("records", null, ContentValues().apply {
            put("id", record.id); put("owner", owner); put("programme", programme.name); put("kind", kind.name); put("revision", record.revision)
            put("payload", record.payload); put("state", state.name); put("updated_at", record.updatedAt); put("message", "")
            put("server_id", record.serverId); put("server_revision", record.serverRevision); put("sync_protocol", syncProtocol); put("acknowledged_at", record.acknowledgedAt)
        }, SQLiteDatabase.CONFLICT_REPLACE)
        return record
    }

    private fun SQLiteDatabase.recordOf(id: String): FieldRecord? =
        rawQuery("SELECT * FROM records WHERE id = ?", arrayOf(id)).use { if (it.moveToFirst()) record(it) else null }

    private fun record(c: Cursor) = FieldRecord(
        c.getString(c.getColumnIndexOrThrow("id")), c.getString(c.getColumnIndexOrThrow("owner")), Programme.valueOf(c.getString(c.getColumnIndexOrThrow("programme"))),
        RecordKind.valueOf(c.getString(c.getColumnIndexOrThrow("kind"))), c.getInt(c.getColumnIndexOrThrow("revision")), c.getString(c.getColumnIndexOrThrow("payload")),
        DeliveryState.valueOf(c.getString(c.getColumnIndexOrThrow("state"))), c.getLong(c.getColumnIndexOrThrow("updated_at")), c.getString(c.getColumnIndexOrThrow("message")),
        c.getString(c.getColumnIndexOrThrow("server_id")), c.getString(c.getColumnIndexOrThrow("server_revision")), c.getInt(c.getColumnIndexOrThrow("sync_protocol")),
        c.getLong(c.getColumnIndexOrThrow("acknowledged_at")),
    )

    private fun <T> transaction(block: SQLiteDatabase.() -> T): T = writableDatabase.run {
        beginTransaction()
        try { block().also { setTransactionSuccessful() } } finally { endTransaction() }
    }

    private companion object {
        /** A claim lasts this long unless renewed (touchLease); then another run may claim it again. */
        const val LEASE_MILLIS = 5 * 60_000L
    }
}
