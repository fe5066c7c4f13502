/*
 * Field-less serializable Update and StateBoolean; INSTANCE is one shared internal Disable<Any?>.
 */
package co.torvavel.settings

import kotlinx.serialization.Serializable

@Serializable
public class Disable<T : Any?> constructor(): Update<T>, StateBoolean {
    public companion object {
        internal val INSTANCE: Disable<Any?> = Disable()
    }
}
