/*
 * Fetches current details for the class by its batch and day and returns them as an SmClass.
 */
package org.obvivio.field.legacy

internal suspend fun reloadClassDetails(api: ApiClient, item: SmClass): SmClass =
    api.classDetails(item.batchId, item.day)
