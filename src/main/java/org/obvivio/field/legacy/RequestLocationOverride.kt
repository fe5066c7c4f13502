/*
 * Asks the server to override the start location check for this class day.
 */
package org.obvivio.field.legacy

suspend fun requestLocationOverride(api: ApiClient, item: SmClass, fix: GeoFix) = api.requestStartLocationOverride(item.batchId, item.day, fix)
