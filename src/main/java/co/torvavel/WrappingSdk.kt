/*
 * Stores the wrapper SDK name and version, which are reported in place of the defaults.
 */
package co.torvavel

/**
 * Setting the current SDK name/version
 */
object WrappingSdk {

    @Volatile
    internal var current: Pair<String, String>? = null
        private set

    @JvmStatic
    fun set(name: String, version: String) {
        current = name to version
    }
}
