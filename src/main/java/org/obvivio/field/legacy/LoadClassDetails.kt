/*
 * Fetches a class's details for one batch and day.
 */
package org.obvivio.field.legacy

internal suspend fun loadClassDetails(api: ApiClient, batchId: Int, day: Int) = api.classDetails(batchId, day)
