/*
 * Fetches the class list from the gateway and returns it unchanged.
 */
package org.obvivio.field

import org.obvivio.field.data.ClassSummary

private suspend fun loadClassRows(gateway: ProgramGateway): List<ClassSummary> = gateway.classes()
