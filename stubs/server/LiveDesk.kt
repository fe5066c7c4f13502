/*
 * Stand-in for the live-class broadcast service (the app's live URL, path
 * /MobileApi/FieldLive.ashx), part of ServiceStub and taking its Field tokens. It keeps each
 * stream session of a class: "prepare" opens one and names the ICE servers, "activate" makes it
 * Live with the trainer's location, "poll" returns the status, the viewer connections with their
 * answers and the viewer's candidates after the trainer's cursors, the connections still waiting
 * for an offer and the number of viewers connected; "offer" gives a connection the trainer's SDP
 * offer and the viewer's answer to it (an m-line for each of the offer's, receiving only) and its
 * host candidate; "candidate" (or "ice") takes a trainer's candidate, "preview" a JPEG of the
 * camera and "location" a later fix; "stop" ends the session. Once a stream is live, a viewer of
 * the monitoring dashboard opens a connection to it by itself. Status changes are printed.
 */
package stubserver

import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

class LiveDesk(stub: ServiceStub) {
    /** A viewer's connection: the trainer's offer and candidates, the viewer's answer and candidates. */
    class Viewer(val id: Int) {
        var offer = ""
        var answer = ""
        val candidates = mutableListOf<JSONObject>()
        val trainerCandidates = mutableListOf<JSONObject>()
        /** Connected once each side has the other's description and a candidate. */
        val connected get() = answer.isNotEmpty() && trainerCandidates.isNotEmpty()
    }

    /** A stream session: its class, owner, status (Prepared, Live or Ended), location, previews and viewers. */
    class Stream(val id: Int, val owner: String, val request: JSONObject) {
        var status = "Prepared"
        var location = JSONObject()
        var previews = 0
        var preview = ByteArray(0)
        val viewers = mutableListOf<Viewer>()
    }

    val streams = ConcurrentHashMap<Int, Stream>()
    private val ids = AtomicInteger()

    init {
        val api = Api(stub.fieldTokens)
        stub.apis[PATH] = api
        api.actions["prepare"] = { call ->
            val stream = Stream(ids.incrementAndGet(), call.session!!.owner, call.body)
            streams[stream.id] = stream
            val host = java.net.URL(stub.url).host
            JSONObject().put("streamSessionId", stream.id).put("iceServers", JSONArray().put(JSONObject().put("urls", "stun:$host:3478")))
        }
        api.actions["activate"] = { call -> live(call) { stream -> check(stream, "Prepared"); stream.location = call.body; change(stream, "Live"); stream.viewers += Viewer(ids.incrementAndGet()); JSONObject() } }
        api.actions["poll"] = { call ->
            live(call) { stream ->
                val cursors = JSONObject(call.body.optString("cursors", "{}"))
                val connections = stream.viewers.map { viewer ->
                    val newer = viewer.candidates.filter { it.getInt("CandidateID") > cursors.optInt(viewer.id.toString()) }
                    JSONObject().put("connectionId", viewer.id).put("answer", viewer.answer).put("candidates", JSONArray(newer))
                }
                JSONObject().put("status", stream.status).put("connections", JSONArray(connections))
                    .put("pending", JSONArray(stream.viewers.filter { it.offer.isEmpty() }.map { JSONObject().put("ConnectionID", it.id) }))
                    .put("viewerCount", stream.viewers.count { it.connected })
            }
        }
        api.actions["offer"] = { call ->
            live(call) { stream ->
                val viewer = viewer(stream, call)
                val offer = call.body.getString("sdp")
                val media = offer.lines().filter { it.startsWith("m=") }
                if (!offer.startsWith("v=0") || media.isEmpty()) throw Refusal(400, "The offer is not a session description.", "INVALID_OFFER")
                viewer.offer = offer
                val lines = mutableListOf("v=0", "o=- ${viewer.id} 2 IN IP4 $VIEWER", "s=-", "t=0 0")
                media.forEachIndexed { mid, line -> lines += listOf(line, "c=IN IP4 $VIEWER", "a=ice-ufrag:v${viewer.id}", "a=ice-pwd:viewer${viewer.id}password", "a=mid:$mid", "a=recvonly") }
                viewer.answer = lines.joinToString("\r\n", postfix = "\r\n")
                viewer.candidates += JSONObject().put("CandidateID", ids.incrementAndGet()).put("SdpMid", "0").put("SdpMLineIndex", 0)
                    .put("Candidate", "candidate:${viewer.id} 1 udp 2122260223 $VIEWER ${50000 + viewer.id} typ host generation 0 ufrag v${viewer.id}")
                JSONObject()
            }
        }
        val candidate = { call: Call ->
            live(call) { stream ->
                viewer(stream, call).trainerCandidates += JSONObject().put("candidate", call.body.getString("candidate")).put("sdpMid", call.body.optString("sdpMid")).put("sdpMLineIndex", call.body.optInt("sdpMLineIndex"))
                JSONObject()
            }
        }
        api.actions["candidate"] = candidate
        api.actions["ice"] = candidate
        api.actions["preview"] = { call -> live(call) { stream -> stream.preview = Base64.getDecoder().decode(call.body.getString("jpeg")); stream.previews++; JSONObject() } }
        api.actions["location"] = { call -> live(call) { stream -> stream.location = call.body; JSONObject() } }
        api.actions["stop"] = { call -> live(call) { stream -> change(stream, "Ended"); stream.viewers.clear(); JSONObject() } }
    }

    /** Runs [step] on the caller's own stream session, one call at a time. */
    private fun live(call: Call, step: (Stream) -> JSONObject): JSONObject = synchronized(this) {
        val stream = streams[call.body.optInt("streamSessionId")]?.takeIf { it.owner == call.session!!.owner } ?: throw Refusal(404, "This broadcast was not found.", "STREAM_NOT_FOUND")
        step(stream)
    }

    private fun check(stream: Stream, vararg statuses: String) {
        if (stream.status !in statuses) throw Refusal(409, "This broadcast is ${stream.status.lowercase()}.", "STREAM_${stream.status.uppercase()}")
    }

    private fun viewer(stream: Stream, call: Call): Viewer {
        check(stream, "Live")
        return stream.viewers.firstOrNull { it.id == call.body.optInt("connectionId") } ?: throw Refusal(404, "This viewer has left.", "VIEWER_NOT_FOUND")
    }

    private fun change(stream: Stream, status: String) {
        stream.status = status
        println("live service: stream ${stream.id} of ${stream.owner} is $status")
    }

    private companion object {
        const val PATH = "/MobileApi/FieldLive.ashx"
        /** The viewer's address in its answer and candidate, on this machine. */
        const val VIEWER = "127.0.0.1"
    }
}
