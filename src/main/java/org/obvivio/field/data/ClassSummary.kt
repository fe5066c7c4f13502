/*
 * Holds one class day's display data and action flags: start, end and completion permissions,
 * completion blocker, selfie needs, face count, and closure flags defaulting false.
 */
package org.obvivio.field.data

data class ClassSummary(
    val batchId: Int,
    val day: Int,
    val title: String,
    val venue: String,
    val date: String,
    val status: String,
    val canStart: Boolean,
    val canEnd: Boolean,
    val paidLocked: Boolean,
    val hint: String,
    val selfieRequired: Boolean,
    val faceCount: Int,
    val canComplete: Boolean,
    val completionBlocker: String,
    val twoStageClosure: Boolean = false,
    val venueClosed: Boolean = false,
)
