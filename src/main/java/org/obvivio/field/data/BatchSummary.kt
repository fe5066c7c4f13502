/*
 * Immutable batch summary with id, title, venue, status and day count.
 */
package org.obvivio.field.data

data class BatchSummary(
    val id: Int,
    val title: String,
    val venue: String,
    val status: String,
    val days: Int,
)
