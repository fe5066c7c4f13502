/*
 * Returned by heartbeat and passed to ticket to get a DrillTicket.
 */
package org.obvivio.field

data class DrillSelection(val batch: Int, val version: Int, val room: String, val group: Boolean)
