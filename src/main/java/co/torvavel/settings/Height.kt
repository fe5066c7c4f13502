/*
 * Serializable Update holding a mutable height that defaults to null.
 */
package co.torvavel.settings

import kotlinx.serialization.Serializable

@Serializable
public data class Height(
    public var height: Int? = null
): Update<Height>
