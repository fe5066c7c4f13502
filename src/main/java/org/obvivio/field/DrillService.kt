/*
 * A null heartbeat result means there is no selection to request a ticket for.
 */
package org.obvivio.field

interface DrillService {
    suspend fun heartbeat(): DrillSelection?
    suspend fun ticket(selection: DrillSelection): DrillTicket
    suspend fun leave()
}
