/*
 * Serializable, mutable holder for an optional width that itself implements Update.
 */
package co.torvavel.settings

import kotlinx.serialization.Serializable

@Serializable
data class Width(var width: Int? = null) : Update<Width>
