package org.obvivio.field

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import org.obvivio.field.data.CaptureFix
import org.obvivio.field.data.ClassSummary
import org.obvivio.field.data.Selfie
import org.obvivio.field.legacy.ApiClient
import org.obvivio.field.legacy.ApiException
import org.obvivio.field.legacy.District
import org.obvivio.field.legacy.GeoFix
import org.obvivio.field.legacy.SecureStore
import org.obvivio.field.legacy.SmClass
import org.obvivio.field.legacy.StartSelfieEvidence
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

    /**
     * The class overview of a financial year (0: the service's current one) as SmBatchList reads
     * it: batches, their classes, the years and the year shown.
     */
    fun overview(financialYearId: Int): JSONObject {
        val result = api.classOverview(financialYearId)
        val batches = JSONArray()
        result.batches.forEach {
            batches.put(JSONObject().put("id", it.batchId).put("title", it.batchName).put("programme", it.programmeName).put("venue", it.centreName)
                .put("participants", it.participantCount).put("registrations", it.registrationCount).put("paidLocked", it.paidLocked)
                .put("status", it.overallStatus).put("total", it.totalClasses).put("completed", it.completedClasses))
        }
        val classes = JSONArray()
        result.classes.forEach { classes.put(JSONObject().put("classId", it.classId).put("batchId", it.batchId).put("day", it.day).put("date", it.classDate).put("status", it.status).put("daysFromToday", it.daysFromToday)) }
        val years = JSONArray()
        result.financialYears.forEach { years.put(JSONObject().put("id", it.id).put("name", it.name)) }
        return JSONObject().put("batches", batches).put("classes", classes).put("financialYears", years).put("financialYearId", result.selectedFinancialYearId)
    }

    /** Today's classes. */
    fun classes(): List<ClassSummary> = api.todayClasses().map { it.summary() }

    /** The class of [batchId] on [day] as the service has it now, with what may be done with it. */
    fun details(batchId: Int, day: Int): ClassSummary = api.classDetails(batchId, day).summary()

    /** Starts the class at [fix]; the selfie goes with it where the class asks for one. */
    fun start(summary: ClassSummary, fix: CaptureFix, selfie: Selfie?): JSONObject = api.startClass(summary.batchId, summary.day, fix.geo(),
        selfie?.let { StartSelfieEvidence(it.data, it.blink, it.faceCount, it.nonce, "", "") })

    fun end(summary: ClassSummary, fix: CaptureFix, signature: String, remarks: String): JSONObject =
        api.endClass(summary.batchId, summary.day, fix.geo(), signature, remarks)

    fun complete(batchId: Int): JSONObject = api.completeBatch(batchId)

    /** The address of a page of the programme's web site, opened signed in. */
    fun handoff(destination: String, batchId: Int): String = api.handoff(destination, batchId)

    private fun CaptureFix.geo() = GeoFix(latitude, longitude, accuracy)

    private fun SmClass.summary() = ClassSummary(batchId, day, batchName, centreName, classDate, status, canStart, canEnd, paidLocked, actionHint,
        startSelfieRequired, requiredStartSelfieFaceCount, canCompleteBatch, completionBlocker, twoStageClosure, venueClosed)
}

/** The class as saveClassesSnapshot keeps it. */
fun ClassSummary.json(): JSONObject = JSONObject().put("batchId", batchId).put("day", day).put("title", title).put("venue", venue).put("date", date)
    .put("status", status).put("canStart", canStart).put("canEnd", canEnd).put("paidLocked", paidLocked).put("hint", hint).put("selfieRequired", selfieRequired)
    .put("faceCount", faceCount).put("canComplete", canComplete).put("completionBlocker", completionBlocker).put("twoStageClosure", twoStageClosure).put("venueClosed", venueClosed)
