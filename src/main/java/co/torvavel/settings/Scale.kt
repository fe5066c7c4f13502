/*
 * Carries an optional float scale as a serializable Update, null by default.
 */
package co.torvavel.settings

import kotlinx.serialization.Serializable

@Serializable
data class Scale(
    var scale: Float? = null,
) : Update<Scale>
