/*
 * Holds one form input's key, label, numeric and required flags.
 */
package org.obvivio.field

internal data class FormField(
    val key: String,
    val label: String,
    val numeric: Boolean = false,
    val required: Boolean = false
)
