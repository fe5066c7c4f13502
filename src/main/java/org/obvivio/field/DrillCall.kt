/*
 * Calls are joined with a ticket, given inputs, then closed.
 */
package org.obvivio.field

interface DrillCall {
    val usable: Boolean get() = true
    suspend fun join(ticket: DrillTicket)
    suspend fun enable(microphone: Boolean)
    fun close()
}
