/*
 * Trades the gateway's legacy token and owner for a new field session through the API client.
 */
package org.obvivio.field

import android.app.Activity
import org.obvivio.field.data.FieldApiClient
import org.obvivio.field.data.FieldSession

suspend fun Activity.exchangeGatewaySession(gateway: ProgramGateway): FieldSession =
    FieldApiClient(this).exchangeSm(gateway.legacyToken(), gateway.owner())
