/*
 * Field-less serializable Update and StateBoolean; INSTANCE is one shared internal Enable<Any?>.
 */
package co.torvavel.settings

import kotlinx.serialization.Serializable

@Serializable
public class Enable<T : Any?> constructor(): Update<T>, StateBoolean {
    public companion object {
        internal val INSTANCE: Enable<Any?> = Enable()
    }
}
