package org.obvivio.field.legacy

/**
 * One class day of an SM batch as the legacy API sends it. The last three fields are not sent
 * with the class; callers set them through copy when they patch a class locally.
 */
data class SmClass(
    val batchId: Int,
    val day: Int,
    val batchName: String,
    val programmeName: String,
    val centreName: String,
    val classDate: String,
    val status: String,
    val canStart: Boolean,
    val canEnd: Boolean,
    val paidLocked: Boolean,
    val blockers: String,
    val actionHint: String,
    val participantCount: Int,
    val registrationCount: Int,
    val daysFromToday: Int,
    val startSelfieRequired: Boolean,
    val requiredStartSelfieFaceCount: Int,
    val twoStageClosure: Boolean,
    val venueClosed: Boolean,
    val canCompleteBatch: Boolean,
    val completionBlocker: String,
    /** The class's id on the Field API, which keeps its participant forms and evidence. */
    val classId: Int = 0,
    val batchStatus: String = "",
    val endMediaComplete: Boolean = false,
    val attendanceComplete: Boolean = false
)
