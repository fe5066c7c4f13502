/*
 * Requests a handoff under the fixed "manage-class" key for the class's batch and returns the
 * resulting string.
 */
package org.obvivio.field.legacy

internal suspend fun handoffManageClass(api: ApiClient, item: SmClass): String =
    api.handoff("manage-class", item.batchId)
