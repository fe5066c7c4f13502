package org.obvivio.field.legacy

import android.content.Context
import org.obvivio.field.captureGps

/**
 * The device's position for the legacy class actions, read through the app's GPS capture (precise
 * location allowed, GPS on, no mock fix, within 100 m and two minutes).
 */
class LocationTools(private val context: Context) {
    suspend fun freshFix(): GeoFix = captureGps(context).let { GeoFix(it.latitude, it.longitude, it.accuracy) }

    suspend fun fetchCurrentFix(): GeoFix = freshFix()
}
