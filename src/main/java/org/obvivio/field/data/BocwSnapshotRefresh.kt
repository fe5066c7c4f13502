/*
 * Selects synced, acknowledged UPBOCW records, adds participant-import copies tagged with each
 * matching cached class, then refetches stale class snapshots and finally the bootstrap. The
 * snapshot callback yields cached text and a timestamp, store saves fetched JSON, and fetch runs
 * named requests; failures only set the retry result.
 */
package org.obvivio.field.data

import java.util.concurrent.CancellationException

import org.json.JSONObject

/** Refreshes cached BOCW class and bootstrap snapshots from acknowledged records; returns true when a retry is needed. */
object BocwSnapshotRefresh {
    fun refresh(
        records: List<FieldRecord>,
        snapshot: (String) -> Pair<String, Long>?,
        store: (String, String) -> Unit,
        fetch: (String, JSONObject) -> JSONObject
    ): Boolean {
        var retry = false
        val acknowledged = records.filter {
            it.programme == Programme.UPBOCW && it.state == DeliveryState.SYNCED && it.acknowledgedAt > 0
        }
        val bootstrapTargets = acknowledged.toMutableList()
        val bootstrap = snapshot("native-bootstrap")
        val classes = bootstrap?.first?.let { JSONObject(it).optJSONArray("classes") }
        acknowledged
            .filter { it.kind == RecordKind.PARTICIPANT_IMPORT }
            .forEach { record ->
                val payload = JSONObject(record.payload)
                val batchId = payload.optInt("batchId")
                // With no cached bootstrap the loop runs zero times.
                for (index in 0 until (classes?.length() ?: 0)) {
                    val item = classes!!.getJSONObject(index)
                    val classId = item.optInt("classId")
                    /**
                     * A class matches when its batchId equals the import's and its snapshot is
                     * already cached; each match adds one tagged copy.
                     */
                    if (item.optInt("batchId") == batchId && classId > 0 && snapshot("native-class-$classId") != null) {
                        bootstrapTargets += record.copy(payload = JSONObject(record.payload).put("classId", classId).toString())
                    }
                }
            }
        // Records without a positive classId drop out; grouping fetches each class at most once.
        bootstrapTargets
            .filter { JSONObject(it.payload).optInt("classId") > 0 }
            .groupBy { JSONObject(it.payload).getInt("classId") }
            .forEach { (classId, group) ->
                val key = "native-class-$classId"
                val acknowledgedAt = group.maxByOrNull { it.acknowledgedAt }!!.acknowledgedAt
                val cached = snapshot(key)?.second ?: 0L
                // Example: cached time 100 and newest acknowledgement 150 trigger a fetch; a
                // missing snapshot counts as 0.
                if (cached < acknowledgedAt) {
                    try {
                        val batchId = JSONObject(group.maxByOrNull { it.acknowledgedAt }!!.payload).optInt("batchId")
                        val request = JSONObject().put("classId", classId).put("batchId", batchId)
                        store(key, fetch("class_details", request).toString())
                    } catch (exception: CancellationException) {
                        throw exception
                    } catch (exception: Exception) {
                        retry = true
                    }
                }
            }
        val acknowledgedAt = acknowledged.maxOfOrNull { it.acknowledgedAt } ?: 0L
        val cachedBootstrap = snapshot("native-bootstrap")?.second ?: 0L
        // The bootstrap is refetched only when some acknowledgement is newer than its cached time.
        if (acknowledgedAt > cachedBootstrap) {
            try {
                store("native-bootstrap", fetch("bootstrap", JSONObject()).toString())
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                retry = true
            }
        }
        return retry
    }
}
