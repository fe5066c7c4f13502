/*
 * Fetches a class summary by passing the row's batchId and day to the gateway's details call,
 * inside a fresh coroutine scope.
 */
package org.obvivio.field

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import org.obvivio.field.data.ClassSummary
import org.json.JSONObject

private class ClassSummaryLoader(private val gateway: ProgramGateway, private val row: JSONObject) {
    suspend operator fun invoke(scope: CoroutineScope): ClassSummary =
        gateway.details(row.getInt("batchId"), row.getInt("day"))
}

internal suspend fun fetchClassSummary(gateway: ProgramGateway, row: JSONObject): ClassSummary = coroutineScope { ClassSummaryLoader(gateway, row)(this) }
