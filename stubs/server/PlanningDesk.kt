/*
 * Stand-in for the SM planning services, part of ServiceStub, with the districts, programmes,
 * training centres, proposals and ledger rows of planning.json beside this file, kept in memory
 * while it runs. On the legacy SM API: "bootstrap" with the districts, "locations" (the account's
 * training centres with the batches held there; a centre is used when a batch is held there or a
 * proposal names it, and only an unused one may be deleted), "create_location" and
 * "delete_location". On the Field API: "sm_planning", the catalogue the planning pages read (the
 * programmes, the account's locations and proposals and, when asked, its ledger rows). Through
 * the Field API's sync (SyncDesk), a LOCATION record adds its venue as a training centre (or
 * changes the one it added) and a PROGRAM_PROPOSAL record adds or changes a proposal, refused for
 * review without a programme of the catalogue or a location of the account, once submitted, or
 * when based on an older revision; a location still on its way names its record (locationLocalId).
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
        stub.sync.appliers["LOCATION"] = { owner, recordId, venue ->
            synchronized(this) {
                val added = locations.firstOrNull { it.optString("recordId") == recordId }
                if (added == null) createLocation(owner, venue).also { id -> locations.first { it.getInt("trainingCentreId") == id }.put("recordId", recordId) } to "1"
                else added.getInt("trainingCentreId").also { added.put("name", venue.optString("name")).put("address", venue.optString("address")) } to "1"
            }
        }
        stub.sync.appliers["PROGRAM_PROPOSAL"] = { owner, _, proposal -> synchronized(this) { applyProposal(owner, proposal) } }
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

    private fun applyProposal(owner: String, change: JSONObject): Pair<Int, String> {
        if (rows("programs").none { it.getInt("id") == change.optInt("programId") }) throw Refusal(422, "Choose a programme for this proposal.", "VALIDATION")
        val location = locationsOf(owner).firstOrNull {
            it.getInt("trainingCentreId") == change.optInt("trainingCentreId") || change.optString("locationLocalId").let { local -> local.isNotEmpty() && it.optString("recordId") == local }
        } ?: throw Refusal(422, "Choose a location of this account for the proposal.", "VALIDATION")
        val proposal = if (change.optInt("proposalId") == 0) JSONObject().put("id", (proposals.maxOfOrNull { it.getInt("id") } ?: 700) + 1).put("owner", owner).put("serverRevision", "0")
        else proposals.firstOrNull { it.getInt("id") == change.getInt("proposalId") && it.getString("owner") == owner } ?: throw Refusal(404, "Proposal is no longer available.", "PROPOSAL_NOT_FOUND")
        if (proposal.optBoolean("submit")) throw Refusal(409, "This proposal has been submitted and can no longer change.", "PROPOSAL_SUBMITTED")
        if (proposal.getString("serverRevision") != change.optString("serverRevision", "0").ifBlank { "0" }) throw Refusal(409, "This proposal has changed on the service. Open it again to edit the current version.", "REVISION_CONFLICT")
        if (proposal !in proposals) proposals += proposal
        proposal.put("programId", change.getInt("programId")).put("trainingCentreId", location.getInt("trainingCentreId")).put("dateFrom", change.optString("dateFrom"))
            .put("expectedParticipants", change.optInt("expectedParticipants")).put("submit", change.optBoolean("submit")).put("serverRevision", "${proposal.getString("serverRevision").toInt() + 1}")
        return proposal.getInt("id") to proposal.getString("serverRevision")
    }

    private fun locationsOf(owner: String) = locations.filter { it.getString("owner") == owner }

    private fun used(location: JSONObject) =
        location.getJSONArray("batches").length() > 0 || proposals.any { it.getInt("trainingCentreId") == location.getInt("trainingCentreId") }

    private fun rows(key: String) = data.getJSONArray(key).let { all -> MutableList(all.length()) { all.getJSONObject(it) } }
}
