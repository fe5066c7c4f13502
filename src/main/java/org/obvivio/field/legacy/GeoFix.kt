package org.obvivio.field.legacy

/** A location fix sent with class actions; accuracy is in metres. */
data class GeoFix(val latitude: Double, val longitude: Double, val accuracy: Float)
