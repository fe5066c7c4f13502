/*
 * Serializable Update with no fields, typed only by its parameter T.
 */
package co.torvavel.settings

import kotlinx.serialization.Serializable

@Serializable
public class FromDefaults<T : Any?> constructor(): Update<T>
