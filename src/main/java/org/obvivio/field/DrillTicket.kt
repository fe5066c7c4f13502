/*
 * DailyDrillCall.join checks this url's host, scheme and port before joining.
 */
package org.obvivio.field

data class DrillTicket(val url: String, val token: String, val version: Int, val group: Boolean)
