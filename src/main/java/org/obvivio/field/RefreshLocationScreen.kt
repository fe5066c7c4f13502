/*
 * Refreshes the location screen by handing the gateway, database, owner and the three Compose
 * state holders straight to locationScreenRefresh.
 */
package org.obvivio.field

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.obvivio.field.data.FieldDatabase
import org.json.JSONObject

internal suspend fun refreshLocationScreen(
    gateway: ProgramGateway,
    db: FieldDatabase,
    owner: String,
    districts: MutableState<List<Pair<Int, String>>>,
    locations: MutableState<List<JSONObject>>,
    locationPage: MutableIntState,
) = locationScreenRefresh(gateway, db, owner, districts, locations, locationPage)
