/*
 * Immutable value pairing a record's payload and revision with its delivery state; server
 * identifiers, protocol and acknowledgement time keep their defaults unless passed.
 */
package org.obvivio.field.data

data class FieldRecord(
    val id: String,
    val owner: String,
    val programme: Programme,
    val kind: RecordKind,
    val revision: Int,
    val payload: String,
    val state: DeliveryState,
    val updatedAt: Long,
    val message: String,
    val serverId: String = "",
    val serverRevision: String = "",
    val syncProtocol: Int = 0,
    val acknowledgedAt: Long = 0L
)
