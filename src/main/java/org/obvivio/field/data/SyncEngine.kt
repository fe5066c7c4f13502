/*
 * Pushes locally saved field changes, with any attachments, to the server for each stored account
 * session, and checks uncertain deliveries against the server's receipts. The companion's mutex
 * serializes sync and reconcile across every SyncEngine instance, so two passes never claim or
 * fail the same change at once. For each unpaused session, sync claims changes one by one from
 * FieldDatabase, uploads their attachments in chunks, sends the saved request, and records the
 * outcome through acknowledge or fail with a DeliveryState. The session is re-read before each
 * claim and before sending, so an account change or token change stops the pass. Progress is
 * published through SyncStatus while a session is processed, and the totals are returned as a
 * SyncSummary.
 */
package org.obvivio.field.data

import android.content.Context
import android.util.Base64
import java.io.IOException
import java.security.MessageDigest
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlin.coroutines.coroutineContext
import org.json.JSONObject

class SyncEngine(private val context: Context) {
    /**
     * Asks the server whether the exact saved request was committed, using the first unpaused
     * session of the owner. Three outcomes are possible: a matching receipt acknowledges the
     * revision, a differing one blocks it for review, and no receipt requeues it. Returns a
     * message for the user, or rethrows after marking the change for review.
     */
    suspend fun reconcile(owner: String, id: String): String = mutex.withLock {
        withContext(Dispatchers.IO) {
            val sessionStore = FieldSessionStore(context)
            val session = sessionStore.all().firstOrNull { it.owner == owner && !it.paused }
                ?: error("Sign in to the same account before checking this operation.")
            val api = FieldApiClient(context, sessionStore)
            FieldDatabase(context).use { database ->
                val change = database.prepareReconciliation(owner, id) ?: return@withContext "This record has no uncertain server receipt."
                try {
                    // The unchanged stored request is sent so the server can compare it with what
                    // it committed.
                    val status = api.call(session.programme, "operation_status", change.request, session)
                    if (status.optBoolean("found")) {
                        if (!status.optBoolean("matchesRequest")) {
                            database.fail(change, DeliveryState.NEEDS_REVIEW, "The server accepted different content for this request. Contact support before changing this operation.")
                            "The server result differs from this saved revision. It remains blocked for review."
                        } else {
                            database.acknowledge(change, status.getJSONObject("receipt"))
                            "The server receipt was verified. This exact saved revision is synchronized."
                        }
                    } else {
                        // Without a receipt the change returns to PENDING and the worker is
                        // scheduled, so the same stored request is sent again.
                        database.fail(change, DeliveryState.PENDING, "No committed receipt found. Retrying the same saved request safely.")
                        FieldSyncWorker.schedule(context)
                        "No committed receipt found. The original request is queued again without changing its capture time."
                    }
                } catch (error: Exception) {
                    // Any failure, cancellation included since CancellationException is an
                    // Exception, leaves the change in NEEDS_REVIEW before the error propagates.
                    database.fail(change, DeliveryState.NEEDS_REVIEW, "Receipt check could not finish. The original saved request remains unchanged.")
                    throw error
                }
            }
        }
    }

    suspend fun sync(): SyncSummary = mutex.withLock {
        withContext(Dispatchers.IO) {
            val sessionStore = FieldSessionStore(context)
            val api = FieldApiClient(context, sessionStore)
            var synced = 0; var review = 0; var authentication = 0; var retryLater = false
            FieldDatabase(context).use { database ->
                for (candidate in sessionStore.all()) {
                    // Paused sessions are counted as needing sign-in and are skipped without
                    // touching their records.
                    if (candidate.paused) { authentication++; continue }
                    val before = SyncCounts.from(database.records(candidate.owner, candidate.programme))
                    // Publishes the counts taken before the pass next to freshly read counts, so
                    // observers can show how far it has come.
                    fun progress(active: Boolean) = SyncStatus.publish(candidate.owner, candidate.programme, active, before, SyncCounts.from(database.records(candidate.owner, candidate.programme)))
                    progress(true)
                    var processed = 0
                    try {
                        // Post-increment caps a pass at 100 changes per session. When the cap ends
                        // the loop, processed is 101. If the hundredth pass breaks instead, it is
                        // 100.
                        while (processed++ < 100) {
                            currentCoroutineContext().ensureActive()
                            val current = sessionStore.current(candidate.programme)
                            // Stop as soon as the stored session for this programme is paused,
                            // belongs to another owner or holds a different token.
                            if (current == null || current.paused || current.owner != candidate.owner || current.token != candidate.token) break
                            val change = database.claimNext(candidate.owner, candidate.programme) ?: break
                            // Set once the change has been handed to the server.
                            var submitted = false
                            try {
                                uploadAttachments(database, api, candidate, change)
                                currentCoroutineContext().ensureActive()
                                // Attachment uploads can take long, so the session is checked
                                // again before the request is sent. If it changed, the claimed
                                // change goes back to PENDING.
                                val latest = sessionStore.current(candidate.programme)
                                if (latest == null || latest.token != candidate.token || latest.owner != candidate.owner) {
                                    database.fail(change, DeliveryState.PENDING, "Synchronization paused after account change.")
                                    break
                                }
                                // Set before the call, so a failure after this point cannot be
                                // resolved by the server.
                                submitted = true
                                val response = api.call(candidate.programme, "sync", change.request, candidate)
                                // Only changes that acknowledge reports as recorded are counted as
                                // synced.
                                if (database.acknowledge(change, response)) synced++
                            } catch (cancelled: CancellationException) {
                                database.fail(change, DeliveryState.PENDING, "Synchronization will resume automatically."); throw cancelled
                            } catch (error: FieldApiException) {
                                when {
                                    error.status == 401 -> {
                                        val renewed = sessionStore.current(candidate.programme)
                                        // The same owner with a different token means the session
                                        // was renewed meanwhile, so the change is retried rather
                                        // than the account being paused.
                                        if (renewed != null && renewed.owner == candidate.owner && renewed.token != candidate.token) {
                                            database.fail(change, DeliveryState.PENDING, "The account session was renewed. Synchronization will resume."); retryLater = true
                                        } else {
                                            // Pauses only the session holding the rejected token,
                                            // which ends this loop at its next check.
                                            database.fail(change, DeliveryState.AUTH_REQUIRED, error.message ?: "Sign in again."); sessionStore.pause(candidate.programme, candidate.token); authentication++
                                        }
                                    }
                                    // A plain 404 defers the change for 15 × 60,000 = 900,000 ms,
                                    // that is 15 minutes.
                                    error.status == 404 && error.code == "HTTP_404" -> { database.fail(change, DeliveryState.WAITING_SERVICE, error.message ?: "Publish the updated mobile service.", System.currentTimeMillis() + 15 * 60_000); retryLater = true }
                                    // The delay comes from SyncPolicy, using the change's attempt
                                    // count and any server Retry-After value.
                                    SyncPolicy.retryable(error.status) -> { database.fail(change, DeliveryState.PENDING, error.message ?: "The service is temporarily unavailable.", System.currentTimeMillis() + SyncPolicy.retryDelay(change.attempt, error.retryAfterMillis)); retryLater = true }
                                    else -> { database.fail(change, DeliveryState.NEEDS_REVIEW, error.message ?: "Review the server validation message.", allowServerResolution = error.code != "REQUEST_REUSED"); review++ }
                                }
                            } catch (offline: IOException) {
                                database.fail(change, DeliveryState.PENDING, "Waiting for a reliable connection. Your saved revision will be retried safely.", System.currentTimeMillis() + SyncPolicy.retryDelay(change.attempt)); retryLater = true
                            } catch (error: Exception) {
                                // Local errors, such as a failed attachment check, go to review.
                                // Server resolution is allowed only if the request was never sent.
                                database.fail(change, DeliveryState.NEEDS_REVIEW, error.message ?: "This saved operation needs review before synchronization can continue.", allowServerResolution = !submitted); review++
                            } finally {
                                // Publishes progress after each change, whatever the outcome.
                                progress(true)
                            }
                        }
                        // Retryable work left over because of the cap schedules another pass.
                        if (processed >= 100 && database.hasRetryable(candidate.owner, candidate.programme)) retryLater = true
                        if (database.hasDeferredWork(candidate.owner, candidate.programme)) retryLater = true
                        // UPBOCW snapshots are refreshed only while this session's token is still
                        // current. A true result from the refresh also asks for another pass.
                        if (candidate.programme == Programme.UPBOCW && sessionStore.current(candidate.programme)?.token == candidate.token && BocwSnapshotRefresh.refresh(database.records(candidate.owner, candidate.programme), { database.snapshot(candidate.owner, it) }, { key, payload -> database.snapshot(candidate.owner, key, payload) }) { action, payload -> api.call(candidate.programme, action, payload, candidate) }) retryLater = true
                    } finally {
                        // Always marks the session inactive, even when a cancellation or error
                        // escapes.
                        progress(false)
                    }
                }
            }
            SyncSummary(synced, review, authentication, retryLater)
        }
    }

    companion object {
        /**
         * Held in the companion, so one lock is shared by all instances in the process.
         */
        private val mutex = Mutex()
    }

    /**
     * Uploads each attachment of a change that the server has not completed. Each one is checked
     * locally, its missing chunks are streamed, its size and SHA-256 are checked, and the upload
     * is finalized.
     */
    private suspend fun uploadAttachments(database: FieldDatabase, api: FieldApiClient, session: FieldSession, change: PendingChange) {
        val storage = FieldAttachmentStore(context)
        // optInt yields 0 when the payload has no classId.
        val classId = change.request.getJSONObject("payload").optInt("classId")
        for (index in 0 until change.attachments.length()) {
            coroutineContext.ensureActive()
            val descriptor = change.attachments.getJSONObject(index)
            // The same identity object serves the status, chunk and completion calls.
            val upload = JSONObject().put("uploadId", descriptor.getString("uploadId"))
                .put("classId", classId).put("kind", descriptor.getString("kind"))
                .put("contentType", descriptor.getString("contentType")).put("size", descriptor.getLong("size"))
                .put("sha256", descriptor.getString("sha256"))
            // Renews the claim on the change before each network call, so a long upload keeps it.
            database.touchLease(change)
            val status = api.call(session.programme, "upload_status", upload, session)
            if (status.optBoolean("completed")) continue
            storage.verify(descriptor)
            // Chunks the server already reports as received are not sent again.
            val received = status.optJSONArray("receivedChunks")?.let { saved -> IntArray(saved.length()) { saved.getInt(it) }.toSet() }.orEmpty()
            val digest = MessageDigest.getInstance("SHA-256")
            var uploaded = 0L
            storage.open(descriptor).use { input ->
                val buffer = ByteArray(256 * 1024)
                var chunk = 0
                while (true) {
                    coroutineContext.ensureActive()
                    var filled = 0
                    // Reads until the buffer is full or the stream ends, so every chunk except the
                    // last has the full size. A 600,000-byte file gives two full chunks and a
                    // third of 75,712 bytes, which keeps chunk indexes at fixed offsets.
                    while (filled < buffer.size) {
                        val count = input.read(buffer, filled, buffer.size - filled)
                        if (count < 0) break
                        filled += count
                    }
                    if (filled == 0) break
                    uploaded += filled
                    // Stops early if the file grew past its recorded size.
                    require(uploaded <= descriptor.getLong("size")) { "The offline attachment size has changed." }
                    // Skipped chunks are still hashed, so the digest covers the whole file.
                    digest.update(buffer, 0, filled)
                    if (chunk !in received) {
                        database.touchLease(change)
                        // Copies the upload object so chunkIndex and data are not added to the
                        // shared one.
                        api.call(session.programme, "upload_chunk", JSONObject(upload.toString()).put("chunkIndex", chunk).put("data", Base64.encodeToString(buffer, 0, filled, Base64.NO_WRAP)), session)
                    }
                    chunk++
                }
            }
            // Lowercase hex, compared without regard to case against the recorded hash.
            val hash = digest.digest().joinToString("") { "%02x".format(it) }
            require(uploaded == descriptor.getLong("size") && hash.equals(descriptor.getString("sha256"), ignoreCase = true)) { "The offline attachment failed its integrity check. Select it again." }
            database.touchLease(change)
            val completion = api.call(session.programme, "upload_complete", upload, session)
            // Guards against the server completing a different upload than the one requested.
            require(completion.getString("uploadId") == descriptor.getString("uploadId")) { "The service returned a different upload identity." }
        }
    }

}
