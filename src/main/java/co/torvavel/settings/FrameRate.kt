/*
 * Serializable Update holding a mutable frame rate that defaults to null.
 */
package co.torvavel.settings

import kotlinx.serialization.Serializable

@Serializable
public data class FrameRate(
    public var frameRate: Int? = null
): Update<FrameRate>
