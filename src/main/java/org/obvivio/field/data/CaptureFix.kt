/*
 * Holds one location fix: coordinates, accuracy and capture timestamp.
 */
package org.obvivio.field.data

data class CaptureFix(
    val latitude: Double,
    val longitude: Double,
    val accuracy: Float,
    val capturedAt: Long,
)
