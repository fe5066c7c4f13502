/*
 * Turns a Boolean into the shared Enable or Disable instance, cast to Update<T>.
 */
package co.torvavel.settings

interface StateBoolean {
    companion object {
        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        fun <T> from(value: Boolean): Update<T> =
            if (value) {
                Enable.INSTANCE as Update<T>
            } else {
                Disable.INSTANCE as Update<T>
            }
    }
}
