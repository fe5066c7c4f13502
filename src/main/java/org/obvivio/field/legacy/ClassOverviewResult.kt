/*
 * Value holder for the mapped class overview reply: batch groups, flat classes, year options and
 * date bounds.
 */
package org.obvivio.field.legacy

data class ClassOverviewResult(
    val batches: List<SmBatchGroup>,
    val classes: List<SmClass>,
    val financialYears: List<FinancialYearOption>,
    val selectedFinancialYearId: Int,
    val minDate: String,
    val maxDate: String
)
