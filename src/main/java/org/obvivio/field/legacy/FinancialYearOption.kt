/*
 * Immutable year choice with an id, a name and date strings, produced by classOverview.
 */
package org.obvivio.field.legacy

data class FinancialYearOption(val id: Int, val name: String, val startDate: String, val endDate: String)
