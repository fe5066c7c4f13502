package co.torvavel.settings

import co.torvavel.util.UpdateSerializer
import kotlinx.serialization.Serializable

/**
 * A modification to a setting, serialized with [UpdateSerializer].
 *
 * @param T The type of object representing the modifications to be made.
 */
@Serializable(
    UpdateSerializer::class,
)
/**
 * Covariant, so an Update<Torch> can be passed where an Update<Any> is expected.
 */
interface Update<out T>
