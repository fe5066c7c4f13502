/*
 * Serializable record of four string fields that describe one media device.
 */
package co.torvavel.model

import kotlinx.serialization.Serializable

@Serializable
data class MediaDeviceInfo(
    val deviceId: String,
    val groupId: String,
    val kind: String,
    val label: String
)
