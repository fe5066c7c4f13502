/*
 * Requests a "manage-class" handoff for the given batch.
 */
package org.obvivio.field.legacy

private suspend fun manageClass(api: ApiClient, batchId: Int) =
    api.handoff("manage-class", batchId)
