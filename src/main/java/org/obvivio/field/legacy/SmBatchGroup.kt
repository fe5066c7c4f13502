package org.obvivio.field.legacy

/** A batch with its classes and the counts the overview shows. */
data class SmBatchGroup(
    val batchId: Int,
    val batchName: String,
    val programmeName: String,
    val centreName: String,
    val participantCount: Int,
    val registrationCount: Int,
    val paidLocked: Boolean,
    val overallStatus: String,
    val totalClasses: Int,
    val completedClasses: Int,
    val runningClasses: Int,
    val classes: List<SmClass>
)
