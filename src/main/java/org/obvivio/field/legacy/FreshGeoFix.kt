/*
 * Gets a new location fix from the locator for start verification.
 */
package org.obvivio.field.legacy

suspend fun freshGeoFix(locator: LocationTools): GeoFix {
  return locator.freshFix()
}
