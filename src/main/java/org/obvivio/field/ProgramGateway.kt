package org.obvivio.field

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import org.obvivio.field.legacy.ApiClient
import org.obvivio.field.legacy.ApiException
import org.obvivio.field.legacy.District
import org.obvivio.field.legacy.SecureStore
import org.obvivio.field.legacy.districts

/**
 * The SM programme through the legacy SM API, with its session in the legacy SecureStore. The
 * account's owner key is "sm-<userId>", the form the Field API gives its SM sessions.
 */
class ProgramGateway(context: Context) {
    private val store = SecureStore(context)
    private val api = ApiClient(store)

    fun login(username: String, password: String) {
        val data = api.login(username, password)
        store.save(data.getString("token"), "sm-${data.getJSONObject("user").getInt("userId")}")
    }

    /** Signs out on the service; the local session goes even when that fails. */
    fun logout() {
        try { api.logout() } finally { store.clear() }
    }

    /** The signed-in account, or null when no one is signed in to SM. */
    fun owner(): String? = store.owner()

    fun legacyToken(): String = store.token() ?: throw ApiException("Secure session is unavailable. Sign in again.", 401)

    /** The account's training centres as the location list reads them, by "id", with the batches held there by name. */
    fun locationCatalog(): JSONArray = JSONArray(api.locations().map {
        JSONObject().put("id", it.trainingCentreId).put("name", it.name).put("address", it.address).put("district", it.district)
            .put("approvalStatus", it.approvalStatus).put("createdOn", it.createdOn).put("used", it.used).put("canDelete", it.canDelete)
            .put("batches", it.batches.joinToString { batch -> batch.batchName })
    })

    fun deleteLocation(id: Int) {
        api.deleteLocation(id)
    }

    /** The districts a venue may name, from the service's bootstrap. */
    fun districts(): List<District> = api.bootstrap().districts()
}
