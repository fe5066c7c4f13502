package org.obvivio.field.legacy

/** A class whose entries are still due, with its deadline. */
data class PendingClass(
    val batchId: Int,
    val day: Int,
    val batchName: String,
    val programmeName: String,
    val centreName: String,
    val classDate: String,
    val deadline: String,
    val daysRemaining: Int,
    val blockers: String
)
