/*
 * Exchanges the gateway's legacy token and owner for a Field session through the Field API, run as
 * a suspend lambda on the caller's coroutine scope.
 */
package org.obvivio.field

import kotlinx.coroutines.CoroutineScope
import org.obvivio.field.data.FieldApiClient
import org.obvivio.field.data.FieldSession

private class ExchangeSessionLambda(
	private val fieldApi: FieldApiClient,
	private val gateway: ProgramGateway,
) : suspend (CoroutineScope) -> FieldSession {

	override suspend operator fun invoke(scope: CoroutineScope): FieldSession {
        // Both gateway values are read on each invocation, and nothing is kept between calls.
        return fieldApi.exchangeSm(gateway.legacyToken(), gateway.owner())
	}
}

/** The SM sign-in's Field session, traded for its legacy token. */
internal suspend fun CoroutineScope.exchangeSmSession(fieldApi: FieldApiClient, gateway: ProgramGateway): FieldSession = ExchangeSessionLambda(fieldApi, gateway)(this)
