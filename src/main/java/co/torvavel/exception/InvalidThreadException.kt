package co.torvavel.exception

/**
 * A CallClient was used from a thread other than that of its handler.
 */
class InvalidThreadException : RuntimeException("CallClient methods must be invoked on the thread of its handler")
