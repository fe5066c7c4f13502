package co.torvavel.model.ice_config

import kotlinx.serialization.Serializable

/**
 * Where the given ICE servers go among the call's own: before, after, or instead of them.
 */
@Serializable
enum class IceConfigPlacement { front, back, replace }
