/*
 * Reloads the class for the same batch and day from the server.
 */
package org.obvivio.field.legacy

suspend fun refreshedClass(api: ApiClient, item: SmClass): SmClass {
  return api.classDetails(item.batchId, item.day)
}
