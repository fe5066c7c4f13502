/*
 * Serializable update holding an optional torch flag, null by default.
 */
package co.torvavel.settings

import kotlinx.serialization.Serializable

@Serializable
data class Torch internal constructor(
    var torch: Boolean? = null,
) : Update<Torch>
