/*
 * Runs the class overview load for the given owner and year, then switches the page state to the
 * class list.
 */
package org.obvivio.field

import android.app.Activity
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.obvivio.field.data.FieldDatabase
import org.json.JSONObject

internal suspend fun refreshThenShowClasses(
    activity: Activity,
    gateway: ProgramGateway,
    financialYear: MutableIntState,
    db: FieldDatabase,
    owner: String,
    overview: MutableState<JSONObject?>,
    message: MutableState<String>,
    batch: MutableState<JSONObject?>,
    page: MutableState<String>
) {
    loadClassOverview(activity, gateway, financialYear, db, owner, overview, message, batch)
    // The switch waits for the suspended load to return, so a thrown exception leaves the previous
    // page showing.
    page.value = "classes"
}
