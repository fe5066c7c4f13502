/*
 * Stand-in for the SM planning services, part of ServiceStub, with the districts, programmes,
 * training centres, proposals and ledger rows of planning.json beside this file, kept in memory
 * while it runs. On the legacy SM API: "bootstrap" with the districts, "locations" (the account's
 * training centres with the batches held there; a centre is used when a batch is held there or a
 * proposal names it, and only an unused one may be deleted), "create_location" and
 * "delete_location". On the Field API: "sm_planning", the catalogue the planning pages read (the
 * programmes, the account's locations and proposals and, when asked, its ledger rows).
 */
package stubserver

import java.io.File
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

class PlanningDesk(stub: ServiceStub, dataFile: File = File("stubs/server/planning.json")) {
    private val data = JSONObject(dataFile.readText())
    /** The training centres of all accounts, by "owner", as the legacy API keeps them. */
    val locations = rows("locations")
    /** The proposals of all accounts, by "owner", with their "serverRevision". */
    val proposals = rows("proposals")

    init {
        stub.legacy.actions["bootstrap"] = { _ -> JSONObject().put("districts", data.getJSONArray("districts")) }
        stub.legacy.actions["locations"] = { call ->
            synchronized(this) { JSONObject().put("locations", JSONArray(locationsOf(call.session!!.owner).map { JSONObject(it.toString()).put("used", used(it)).put("canDelete", !used(it)) })) }
        }
        stub.legacy.actions["create_location"] = { call -> JSONObject().put("trainingCentreId", createLocation(call.session!!.owner, call.body)) }
        stub.legacy.actions["delete_location"] = { call ->
            synchronized(this) {
                val location = locationsOf(call.session!!.owner).firstOrNull { it.getInt("trainingCentreId") == call.body.getInt("trainingCentreId") }
                    ?: throw Refusal(404, "Location is no longer available.", "LOCATION_NOT_FOUND")
                if (used(location)) throw Refusal(409, "This location is in use and cannot be deleted.", "LOCATION_IN_USE")
                locations.remove(location)
            }
            JSONObject()
        }
        stub.field.actions["sm_planning"] = { call ->
            val owner = call.session!!.owner
            synchronized(this) {
                val mine = locationsOf(owner)
                val programs = rows("programs")
                JSONObject().put("programs", JSONArray(programs))
                    .put("locations", JSONArray(mine.map { JSONObject().put("id", it.getInt("trainingCentreId")).put("name", it.getString("name")) }))
                    .put("proposals", JSONArray(proposals.filter { it.getString("owner") == owner }.map { proposal ->
                        JSONObject(proposal.toString()).put("canEdit", !proposal.optBoolean("submit"))
                            .put("status", if (proposal.optBoolean("submit")) "Submitted" else "Draft")
                            .put("programName", programs.firstOrNull { it.getInt("id") == proposal.getInt("programId") }?.getString("name"))
                            .put("locationName", mine.firstOrNull { it.getInt("trainingCentreId") == proposal.getInt("trainingCentreId") }?.getString("name"))
                    }))
                    .apply { if (call.body.optBoolean("ledger")) put("ledger", JSONArray(rows("ledger").filter { it.getString("owner") == owner })) }
            }
        }
    }

    /** Adds a training centre of [owner] from a venue (name, districtId, address); returns its id. */
    fun createLocation(owner: String, venue: JSONObject): Int = synchronized(this) {
        if (venue.optString("name").isBlank()) throw Refusal(422, "Enter a venue name.", "VALIDATION")
        val district = data.getJSONArray("districts").let { all -> List(all.length()) { all.getJSONObject(it) } }.firstOrNull { it.getInt("districtId") == venue.optInt("districtId") }
            ?: throw Refusal(422, "Choose the district of the venue.", "VALIDATION")
        val id = (locations.maxOfOrNull { it.getInt("trainingCentreId") } ?: 600) + 1
        locations += JSONObject().put("trainingCentreId", id).put("owner", owner).put("name", venue.getString("name")).put("address", venue.optString("address"))
            .put("district", district.getString("districtName")).put("approvalStatus", "Pending approval").put("createdOn", LocalDate.now().toString()).put("batches", JSONArray())
        id
    }

    private fun locationsOf(owner: String) = locations.filter { it.getString("owner") == owner }

    private fun used(location: JSONObject) =
        location.getJSONArray("batches").length() > 0 || proposals.any { it.getInt("trainingCentreId") == location.getInt("trainingCentreId") }

    private fun rows(key: String) = data.getJSONArray(key).let { all -> MutableList(all.length()) { all.getJSONObject(it) } }
}
