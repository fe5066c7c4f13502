package org.obvivio.field.legacy

/** A training centre of the account, with the batches held there. */
data class ProgramLocation(
    val trainingCentreId: Int,
    val name: String,
    val address: String,
    val district: String,
    val approvalStatus: String,
    val createdOn: String,
    val used: Boolean,
    val canDelete: Boolean,
    val batches: List<LocationBatch>
)
