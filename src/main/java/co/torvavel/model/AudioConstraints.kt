/*
 * Serializable audio constraints, with an optional device id that defaults to null.
 */
package co.torvavel.model

import kotlinx.serialization.Serializable

@Serializable
public data class AudioConstraints(val deviceId: DeviceIdConstraint? = null)
