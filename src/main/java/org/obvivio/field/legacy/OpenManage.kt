/*
 * Gets a link to the class manage page through a server handoff.
 */
package org.obvivio.field.legacy

suspend fun openManage(api: ApiClient, item: SmClass) = api.handoff("manage-class", item.batchId)
