/*
 * Gets a fresh location fix by calling the locator's freshFix directly.
 */
package org.obvivio.field.legacy

internal suspend fun classActionFix(locator: LocationTools): GeoFix =
    locator.freshFix()
