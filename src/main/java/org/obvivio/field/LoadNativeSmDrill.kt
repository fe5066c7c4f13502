package org.obvivio.field

import android.app.Activity
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.obvivio.field.data.FieldApiClient
import org.json.JSONObject

/**
 * Passes every argument unchanged to loadTodayClasses, so this entry point adds no behavior of its own.
 */
internal suspend fun loadNativeSmDrill(activity: Activity, loading: MutableState<Boolean>, gateway: ProgramGateway, api: FieldApiClient, classes: MutableState<List<JSONObject>>, selected: MutableIntState, status: MutableState<String>) = loadTodayClasses(activity, loading, gateway, api, classes, selected, status)
