/*
 * Serializable bitrate update whose mutable value defaults to null when absent.
 */
package co.torvavel.settings

import kotlinx.serialization.Serializable

@Serializable
data class BitRate(
    var bitRate: Int? = null,
) : Update<BitRate>
