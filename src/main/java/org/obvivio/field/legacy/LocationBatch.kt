package org.obvivio.field.legacy

data class LocationBatch(val batchId: Int, val batchName: String, val programmeName: String, val status: String, val dateFrom: String, val dateTo: String)
