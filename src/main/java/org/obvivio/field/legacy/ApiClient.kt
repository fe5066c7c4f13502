/*
 * Wraps one JSON-over-HTTPS endpoint. Each public method builds a request object with an "action"
 * name and its parameters, then sends it through the shared post helper. The method either returns
 * the reply object or maps the reply's arrays into the app's data classes. post adds the app
 * version to every body and attaches the bearer token from the secure store unless the call is
 * marked unauthenticated. It also turns every unsuccessful reply and the common network failures
 * into ApiException. login and appVersion are the only calls sent without a token, so every other
 * call needs a stored session token first.
 */
package org.obvivio.field.legacy

import android.os.Build
import java.io.BufferedReader
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import javax.net.ssl.SSLHandshakeException
import org.json.JSONArray
import org.json.JSONObject
import org.obvivio.field.data.serviceUrl

/**
 * Reads the optional "districts" array and yields an empty list when it is absent. Each row must
 * have districtId and districtName, or getInt and getString throw. State defaults to an empty
 * string and country to a fixed country name.
 */
fun JSONObject.districts(): List<District> { val rows = optJSONArray("districts") ?: JSONArray(); return List(rows.length()) { i -> rows.getJSONObject(i).run { District(getInt("districtId"), getString("districtName"), optString("stateName"), optString("countryName", "India")) } } }

/**
 * Keeps no state of its own besides the store, which supplies the install id and the token read on
 * each authenticated request.
 */
class ApiClient(private val store: SecureStore) {
    fun appVersion(): JSONObject = post(JSONObject().put("action", "version"), authenticated = false)

    /**
     * Sent without a token; the body also carries the store's install id and a device label built
     * from manufacturer, model and Android release.
     */
    fun login(username: String, password: String): JSONObject = post(JSONObject()
        .put("action", "login")
        .put("username", username)
        .put("password", password)
        .put("deviceInstallId", store.installId)
        .put("deviceName", "${Build.MANUFACTURER} ${Build.MODEL} / Android ${Build.VERSION.RELEASE}"), authenticated = false)

    fun bootstrap(): JSONObject = post(JSONObject().put("action", "bootstrap"))

    /**
     * The reply must contain a "classes" array; if it is missing, getJSONArray throws a
     * JSONException rather than an ApiException.
     */
    fun todayClasses(): List<SmClass> {
        val data = post(JSONObject().put("action", "today_classes"))
        val list = data.getJSONArray("classes")
        return (0 until list.length()).map { list.getJSONObject(it).toSmClass() }
    }

    /**
     * Always sends financialYearId, including the default 0. Batch groups come from the server's
     * batches array or, when that array is absent, from grouping the flat class list locally. The
     * flat class list and the year options are returned in both cases.
     */
    fun classOverview(financialYearId: Int = 0): ClassOverviewResult {
        val data = post(JSONObject()
            .put("action", "class_overview")
            .put("financialYearId", financialYearId))
        fun classesFrom(list: JSONArray) = (0 until list.length()).map { list.getJSONObject(it).toSmClass() }
        val classes = classesFrom(data.getJSONArray("classes"))
        val batchArray = data.optJSONArray("batches")
        val batches = if (batchArray != null) {
            (0 until batchArray.length()).map {
                val batch = batchArray.getJSONObject(it)
                // A batch without its own classes array gets an empty class list; the top-level
                // class list is not used to fill it.
                val batchClassesArray = batch.optJSONArray("classes") ?: JSONArray()
                val batchClasses = classesFrom(batchClassesArray)
                SmBatchGroup(
                    batchId = batch.optInt("batchId"),
                    batchName = batch.optString("batchName"),
                    programmeName = batch.optString("programmeName"),
                    centreName = batch.optString("centreName"),
                    participantCount = batch.optInt("participantCount"),
                    registrationCount = batch.optInt("registrationCount"),
                    paidLocked = batch.optBoolean("paidLocked"),
                    overallStatus = batch.optString("overallStatus"),
                    totalClasses = batch.optInt("totalClasses"),
                    completedClasses = batch.optInt("completedClasses"),
                    runningClasses = batch.optInt("runningClasses"),
                    classes = batchClasses
                )
            }
        } else {
            // Without batches[] in the response, group the flat class list by batch.
            classes.groupBy { it.batchId }.values.map { batchClasses ->
                val sorted = batchClasses.sortedBy { it.day }
                // groupBy never yields an empty group, so first() cannot fail; the batch's
                // descriptive fields are taken from its earliest day.
                val first = sorted.first()
                val completed = sorted.count { it.status.equals("Completed", true) }
                val running = sorted.count { it.status.equals("Running", true) }
                // Precedence is: any running class wins, then all completed, then any closed
                // venue, else Scheduled, with status matched ignoring case. Example: statuses
                // Completed, Completed, Scheduled with one venueClosed give "Entries pending"; the
                // same statuses with no closed venue give "Scheduled".
                val overall = when {
                    running > 0 -> "Running"
                    completed == sorted.size -> "Completed"
                    sorted.any { it.venueClosed } -> "Entries pending"
                    else -> "Scheduled"
                }
                SmBatchGroup(
                    batchId = first.batchId,
                    batchName = first.batchName,
                    programmeName = first.programmeName,
                    centreName = first.centreName,
                    participantCount = first.participantCount,
                    registrationCount = first.registrationCount,
                    paidLocked = first.paidLocked,
                    overallStatus = overall,
                    totalClasses = sorted.size,
                    completedClasses = completed,
                    runningClasses = running,
                    classes = sorted
                )
            }
        }
        // A missing financialYears array yields an empty list, but each entry that is present must
        // carry an integer id.
        val yearsArray = data.optJSONArray("financialYears") ?: JSONArray()
        val years = (0 until yearsArray.length()).map {
            val item = yearsArray.getJSONObject(it)
            FinancialYearOption(item.getInt("id"), item.optString("name"), item.optString("startDate"), item.optString("endDate"))
        }
        // selectedFinancialYearId falls back to 0 and the date bounds fall back to empty strings
        // when they are absent.
        return ClassOverviewResult(
            batches = batches,
            classes = classes,
            financialYears = years,
            selectedFinancialYearId = data.optInt("selectedFinancialYearId"),
            minDate = data.optString("minDate"),
            maxDate = data.optString("maxDate")
        )
    }

    /**
     * Same reply shape and failure behavior as todayClasses, under a different action.
     */
    fun reminderClasses(): List<SmClass> {
        val data = post(JSONObject().put("action", "reminder_classes"))
        val list = data.getJSONArray("classes")
        return (0 until list.length()).map { list.getJSONObject(it).toSmClass() }
    }


    /**
     * Every field is read with a default, so partial entries become zeros and empty strings; only
     * a missing classes array fails the parse.
     */
    fun pendingClasses(): List<PendingClass> {
        val data = post(JSONObject().put("action", "pending_classes"))
        val list = data.getJSONArray("classes")
        return (0 until list.length()).map {
            val item = list.getJSONObject(it)
            PendingClass(
                batchId = item.optInt("batchId"),
                day = item.optInt("day"),
                batchName = item.optString("batchName"),
                programmeName = item.optString("programmeName"),
                centreName = item.optString("centreName"),
                classDate = item.optString("classDate"),
                deadline = item.optString("deadline"),
                daysRemaining = item.optInt("daysRemaining"),
                blockers = item.optString("blockers")
            )
        }
    }

    /**
     * Each field defaults to an empty string when absent; only a missing notifications array fails
     * the parse.
     */
    fun notifications(): List<SmNotification> {
        val data = post(JSONObject().put("action", "notifications"))
        val list = data.getJSONArray("notifications")
        return (0 until list.length()).map {
            val item = list.getJSONObject(it)
            SmNotification(
                id = item.optString("id"),
                type = item.optString("type"),
                title = item.optString("title"),
                message = item.optString("message"),
                date = item.optString("date"),
                status = item.optString("status")
            )
        }
    }

    /**
     * Throws a JSONException if the reply lacks classDetails, or if that object lacks batchId or
     * day.
     */
    fun classDetails(batchId: Int, day: Int): SmClass {
        return post(JSONObject()
            .put("action", "class_details")
            .put("batchId", batchId)
            .put("day", day))
            .getJSONObject("classDetails").toSmClass()
    }

    /**
     * Puts the action into the caller's own object, so the passed JSONObject is changed and,
     * inside post, also gains the version fields.
     */
    fun createLocation(data: JSONObject): JSONObject = post(data.put("action", "create_location"))

    /**
     * Each location needs an integer trainingCentreId; its batches array is optional and maps to
     * an empty list when absent.
     */
    fun locations(): List<ProgramLocation> {
        val data = post(JSONObject().put("action", "locations"))
        val list = data.getJSONArray("locations")
        return (0 until list.length()).map {
            val item = list.getJSONObject(it)
            val batches = item.optJSONArray("batches") ?: JSONArray()
            ProgramLocation(
                trainingCentreId = item.getInt("trainingCentreId"),
                name = item.optString("name"),
                address = item.optString("address"),
                district = item.optString("district"),
                approvalStatus = item.optString("approvalStatus"),
                createdOn = item.optString("createdOn"),
                used = item.optBoolean("used"),
                canDelete = item.optBoolean("canDelete"),
                batches = (0 until batches.length()).map { j ->
                    val batch = batches.getJSONObject(j)
                    LocationBatch(
                        batchId = batch.optInt("batchId"),
                        batchName = batch.optString("batchName"),
                        programmeName = batch.optString("programmeName"),
                        status = batch.optString("status"),
                        dateFrom = batch.optString("dateFrom"),
                        dateTo = batch.optString("dateTo")
                    )
                }
            )
        }
    }

    fun deleteLocation(id: Int): JSONObject = post(JSONObject().put("action", "delete_location").put("trainingCentreId", id))

    /**
     * The selfie fields are added only when evidence is given; with a null selfie the request
     * carries just the class and the location fix.
     */
    fun startClass(batchId: Int, day: Int, fix: GeoFix, selfie: StartSelfieEvidence?): JSONObject = post(JSONObject()
        .put("action", "start_class").put("batchId", batchId).put("day", day)
        .put("latitude", fix.latitude).put("longitude", fix.longitude).put("accuracyMeters", fix.accuracy)
        .apply {
            if (selfie != null) {
                put("selfieBase64", selfie.jpegDataUrl)
                put("blinkVerified", selfie.blinkVerified)
                put("detectedFaceCount", selfie.detectedFaceCount)
                put("selfieCaptureNonce", selfie.captureNonce)
            }
        })


    /**
     * Starts the class with a selfie that the service has verified in the session [sessionId];
     * [responseToken] is the session's answer, and the fix is checked against the venue.
     */
    fun verifyStartSelfie(batchId: Int, day: Int, sessionId: String, responseToken: String, fix: GeoFix): JSONObject = post(JSONObject()
        .put("action", "verify_start_selfie").put("batchId", batchId).put("day", day)
        .put("sessionId", sessionId).put("responseToken", responseToken)
        .put("latitude", fix.latitude).put("longitude", fix.longitude).put("accuracyMeters", fix.accuracy))

    /**
     * Sends the class and fix fields under a separate action and returns the raw reply to the
     * caller.
     */
    fun requestStartLocationOverride(batchId: Int, day: Int, fix: GeoFix): JSONObject = post(JSONObject()
        .put("action", "request_start_location_override")
        .put("batchId", batchId).put("day", day)
        .put("latitude", fix.latitude).put("longitude", fix.longitude)
        .put("accuracyMeters", fix.accuracy))


    fun endClass(batchId: Int, day: Int, fix: GeoFix, signature: String, remarks: String): JSONObject = post(JSONObject()
        .put("action", "end_class").put("batchId", batchId).put("day", day)
        .put("latitude", fix.latitude).put("longitude", fix.longitude)
        .put("accuracyMeters", fix.accuracy)
        .put("signature", signature).put("remarks", remarks))

    fun requestEndLocationOverride(batchId: Int, day: Int, fix: GeoFix): JSONObject = post(JSONObject()
        .put("action", "request_end_location_override")
        .put("batchId", batchId).put("day", day)
        .put("latitude", fix.latitude).put("longitude", fix.longitude)
        .put("accuracyMeters", fix.accuracy))

    fun completeBatch(batchId: Int): JSONObject = post(JSONObject()
        .put("action", "complete_batch")
        .put("batchId", batchId))

    /**
     * batchId is always sent, 0 by default; the reply must contain a url string or getString
     * throws.
     */
    fun handoff(destination: String, batchId: Int = 0): String = post(JSONObject()
        .put("action", "browser_handoff").put("destination", destination).put("batchId", batchId))
        .getString("url")

    fun logout(): JSONObject = post(JSONObject().put("action", "logout"))

    /**
     * Adds the version fields to body itself, so a reused object keeps them. Success needs both a
     * 2xx status and "ok": true, so a 200 with ok false or ok missing still throws. Example:
     * status 200 with {"ok":false,"message":"X"} throws ApiException("X", 200, "").
     */
    private fun post(body: JSONObject, authenticated: Boolean = true): JSONObject {
        body.put("appVersionCode", 34)
            .put("appVersionName", "0.4.7-beta")
        val connection = URL(serviceUrl(ENDPOINT)).openConnection() as HttpURLConnection
        try {
            connection.apply {
                requestMethod = "POST"
                // Connecting may take up to 20 seconds and each read up to 45 seconds before a
                // SocketTimeoutException, which is mapped below.
                connectTimeout = 20_000
                readTimeout = 45_000
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Accept", "application/json")
                if (authenticated) {
                    // A missing token aborts before anything is sent. This ApiException passes the
                    // catch clauses below unchanged, and finally still disconnects.
                    val token = store.token() ?: throw ApiException("Secure session is unavailable. Sign in again.", 401)
                    setRequestProperty("Authorization", "Bearer $token")
                }
            }
            // The body must be written before responseCode is read, because reading the status
            // completes the request.
            connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val status = connection.responseCode
            // Error replies come from errorStream, which may be null; a null stream and an empty
            // body both end as an empty string.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use(BufferedReader::readText).orEmpty()
            // Any body that is not a JSON object, including the empty string, is replaced by a
            // stub holding only a message. For example, a 500 with no body throws that message
            // with status 500 and an empty code.
            val json = try { JSONObject(text) } catch (e: Exception) { JSONObject().put("message", "Server returned an unreadable response.") }
            if (status !in 200..299 || !json.optBoolean("ok", false)) {
                val serverCode = json.optString("code")
                // HTTP 426 or the server code APP_UPDATE_REQUIRED replaces the server's message
                // with the fixed update prompt. Otherwise the server's message is used, or a
                // generic one if it has none.
                val message = if (status == 426 || serverCode == "APP_UPDATE_REQUIRED") {
                    "Please update the Fieldhub SM App to continue."
                } else {
                    json.optString("message", "Request failed.")
                }
                throw ApiException(message, status, serverCode)
            }
            return json
        } catch (e: UnknownHostException) {
            throw ApiException(NO_INTERNET_MESSAGE, 0)
        } catch (e: ConnectException) {
            throw ApiException(NO_INTERNET_MESSAGE, 0)
        } catch (e: SocketTimeoutException) {
            throw ApiException(
                "No Internet connection or the Fieldhub server is not responding. Check mobile data or Wi-Fi and try again.",
                0
            )
        } catch (e: SSLHandshakeException) {
            throw ApiException(
                "Secure connection to the Fieldhub server could not be verified. Update the app or contact support.",
                0
            )
        } finally {
            // Runs on every path, including the early missing-token throw.
            connection.disconnect()
        }
    }

    /**
     * batchId and day are required, and every other field falls back to false, 0 or an empty
     * string. requiredStartSelfieFaceCount defaults to 1 and is clamped to 1..2, so 0 becomes 1
     * and 3 becomes 2.
     */
    private fun JSONObject.toSmClass() = SmClass(
        batchId = getInt("batchId"),
        day = getInt("day"),
        batchName = optString("batchName"),
        programmeName = optString("programmeName"),
        centreName = optString("centreName"),
        classDate = optString("classDate"),
        status = optString("status"),
        canStart = optBoolean("canStart"),
        canEnd = optBoolean("canEnd"),
        paidLocked = optBoolean("paidLocked"),
        blockers = optString("blockers"),
        actionHint = optString("actionHint"),
        participantCount = optInt("participantCount"),
        registrationCount = optInt("registrationCount"),
        daysFromToday = optInt("daysFromToday"),
        startSelfieRequired = optBoolean("startSelfieRequired", false),
        requiredStartSelfieFaceCount = optInt("requiredStartSelfieFaceCount", 1).coerceIn(1, 2),
        twoStageClosure = optBoolean("twoStageClosure"),
        venueClosed = optBoolean("venueClosed"),
        canCompleteBatch = optBoolean("canCompleteBatch"),
        completionBlocker = optString("completionBlocker"),
        classId = optInt("classId")
    )

    companion object {
        // Passed through serviceUrl on every request rather than used directly.
        const val ENDPOINT = "https://fieldhub.example/MobileApi/SmApi.ashx"
        const val DEFAULT_DOWNLOAD_URL = "https://fieldhub.example/Mobile/FIELDHUB-SM.apk"
        const val NO_INTERNET_MESSAGE = "No Internet connection. Turn on mobile data or Wi-Fi and try again."
        const val REQUIRED_API_VERSION = "2026.10.04.20"
    }
}
