/*
 * Serializable device reference whose id defaults to null and which also implements
 * Update<Device>.
 */
package co.torvavel.settings

import kotlinx.serialization.Serializable

@Serializable
data class Device(val id: String? = null) : Update<Device>
