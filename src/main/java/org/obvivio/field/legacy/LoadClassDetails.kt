/*
 * Fetches a class's details for one batch and day.
 */
package org.obvivio.field.legacy

private suspend fun loadClassDetails(api: ApiClient, batchId: Int, day: Int) = api.classDetails(batchId, day)
