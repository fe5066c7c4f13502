/*
 * Stand-in of WebRTC (org.webrtc), whose native library is built for Android devices and does not
 * load here: a peer connection that writes its offer as SDP text from the tracks added to it,
 * gathers one host candidate once the offer is set, takes an answer whose m-lines match the offer,
 * and counts as connected once a remote candidate is added. Callbacks come on one signalling
 * thread, as the engine's do. No media is encoded or sent.
 */
package org.webrtc

import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import kotlin.random.Random

private val signaling = Executors.newSingleThreadExecutor { Thread(it, "webrtc-signaling").apply { isDaemon = true } }
private val nextSession = AtomicLong(Random.nextLong(1L shl 40))

class SessionDescription(@JvmField val type: Type, @JvmField val description: String) {
    enum class Type { OFFER, PRANSWER, ANSWER }
}

interface SdpObserver {
    fun onCreateSuccess(sdp: SessionDescription)
    fun onSetSuccess()
    fun onCreateFailure(error: String)
    fun onSetFailure(error: String)
}

class IceCandidate(@JvmField val sdpMid: String, @JvmField val sdpMLineIndex: Int, @JvmField val sdp: String)

class MediaConstraints {
    class KeyValuePair(val key: String, val value: String)

    @JvmField
    val mandatory = mutableListOf<KeyValuePair>()
}

class MediaStream
class DataChannel
class RtpReceiver

class RtpParameters(@JvmField val encodings: List<Encoding>) {
    class Encoding {
        @JvmField var maxBitrateBps: Int? = null
        @JvmField var maxFramerate: Int? = null
    }
}

class RtpSender internal constructor(private val track: MediaStreamTrack, internal val streamIds: List<String>) {
    val parameters get() = current

    private var current = RtpParameters(listOf(RtpParameters.Encoding()))

    /**
     * This stub stores any parameters it is given and returns true; the real sender hands them to
     * the native engine and returns false when the engine rejects them.
     */
    fun setParameters(parameters: RtpParameters): Boolean {
        current = parameters
        return true
    }

    fun track(): MediaStreamTrack? = track
}

class PeerConnection internal constructor(private val observer: Observer) {
    enum class SdpSemantics { PLAN_B, UNIFIED_PLAN }
    /**
     * The real enum also has HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER and HAVE_REMOTE_PRANSWER, and
     * the real connection reports its changes through onSignalingChange. This stub's connection
     * calls only onIceCandidate and onConnectionChange, never onSignalingChange,
     * onIceConnectionChange or onIceGatheringChange.
     */
    enum class SignalingState { STABLE, HAVE_LOCAL_OFFER, CLOSED }
    enum class IceConnectionState { NEW, CHECKING, CONNECTED, FAILED, CLOSED }
    enum class IceGatheringState { NEW, GATHERING, COMPLETE }
    enum class PeerConnectionState { NEW, CONNECTING, CONNECTED, FAILED, CLOSED }

    class IceServer private constructor(val urls: List<String>, val username: String, val password: String) {
        class Builder internal constructor(private val urls: List<String>) {
            private var username = ""
            private var password = ""

            fun setUsername(username: String) = apply { this.username = username }

            fun setPassword(password: String) = apply { this.password = password }

            fun createIceServer() = IceServer(urls, username, password)
        }

        companion object {
            @JvmStatic
            fun builder(url: String) = Builder(listOf(url))
        }
    }

    class RTCConfiguration(@JvmField val iceServers: List<IceServer>) {
        @JvmField var sdpSemantics = SdpSemantics.PLAN_B
    }

    interface Observer {
        fun onSignalingChange(state: SignalingState)
        fun onIceConnectionChange(state: IceConnectionState)
        fun onConnectionChange(state: PeerConnectionState) {}
        fun onIceConnectionReceivingChange(receiving: Boolean)
        fun onIceGatheringChange(state: IceGatheringState)
        fun onIceCandidate(candidate: IceCandidate)
        fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>)
        fun onAddStream(stream: MediaStream)
        fun onRemoveStream(stream: MediaStream)
        fun onDataChannel(channel: DataChannel)
        fun onRenegotiationNeeded()
        fun onAddTrack(receiver: RtpReceiver, streams: Array<out MediaStream>)
    }

    val senders = mutableListOf<RtpSender>()

    private val session = nextSession.incrementAndGet()
    private val ufrag = token(4)
    private val password = token(22)
    @Volatile private var local: SessionDescription? = null
    @Volatile private var remote: SessionDescription? = null
    @Volatile private var state = PeerConnectionState.NEW

    fun addTrack(track: MediaStreamTrack?, streamIds: List<String>): RtpSender =
        RtpSender(requireNotNull(track) { "No track to add." }, streamIds).also { senders += it }

    /** The offer's m-lines in the order of the senders; kinds asked for in the constraints also receive. */
    fun createOffer(observer: SdpObserver, constraints: MediaConstraints) = later {
        val receive = constraints.mandatory.filter { it.key.startsWith("OfferToReceive") && it.value == "true" }.map { it.key.removePrefix("OfferToReceive").lowercase() }
        val lines = mutableListOf("v=0", "o=- $session 2 IN IP4 127.0.0.1", "s=-", "t=0 0", "a=group:BUNDLE ${senders.indices.joinToString(" ")}")
        senders.forEachIndexed { mid, sender ->
            val track = sender.track()!!
            val codec = if (track.kind() == "video") "96\r\na=rtpmap:96 VP8/90000" else "111\r\na=rtpmap:111 opus/48000/2"
            lines += listOf(
                "m=${track.kind()} 9 UDP/TLS/RTP/SAVPF $codec", "c=IN IP4 0.0.0.0", "a=ice-ufrag:$ufrag", "a=ice-pwd:$password", "a=mid:$mid",
                if (track.kind() in receive) "a=sendrecv" else "a=sendonly", "a=msid:${sender.streamIds.first()} ${track.id()}"
            )
        }
        observer.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, lines.joinToString("\r\n", postfix = "\r\n")))
    }

    /** Setting the offer starts gathering: one host candidate on the bundled first m-line. */
    fun setLocalDescription(observer: SdpObserver, sdp: SessionDescription) = later {
        if (sdp.type != SessionDescription.Type.OFFER) return@later observer.onSetFailure("Failed to set local ${sdp.type.name.lowercase()} sdp: Called in wrong state: stable")
        local = sdp
        observer.onSetSuccess()
        this.observer.onIceCandidate(IceCandidate("0", 0, "candidate:${session % 1000} 1 udp 2122260223 127.0.0.1 ${Random.nextInt(49152, 65535)} typ host generation 0 ufrag $ufrag"))
    }

    fun setRemoteDescription(observer: SdpObserver, sdp: SessionDescription) = later {
        val offer = local
        when {
            // This branch refuses any remote offer, so this stub can only be the offering side.
            // The real engine accepts an offer in the stable state and then expects a local
            // answer.
            sdp.type != SessionDescription.Type.ANSWER || offer == null ->
                observer.onSetFailure("Failed to set remote ${sdp.type.name.lowercase()} sdp: Called in wrong state: ${if (offer == null) "stable" else "have-local-offer"}")
            media(sdp.description) != media(offer.description) || "a=ice-ufrag:" !in sdp.description ->
                observer.onSetFailure("Failed to set remote answer sdp: The m-lines in the answer do not match the offer.")
            else -> {
                remote = sdp
                observer.onSetSuccess()
                change(PeerConnectionState.CONNECTING)
            }
        }
    }

    /** A remote candidate needs the answer first and names one of its m-lines. */
    fun addIceCandidate(candidate: IceCandidate): Boolean {
        val answer = remote ?: return false
        if (state == PeerConnectionState.CLOSED || !CANDIDATE.matches(candidate.sdp) || candidate.sdpMLineIndex !in media(answer.description).indices) return false
        later { if (state == PeerConnectionState.CONNECTING) change(PeerConnectionState.CONNECTED) }
        return true
    }

    fun dispose() {
        state = PeerConnectionState.CLOSED
    }

    private fun change(next: PeerConnectionState) {
        state = next
        observer.onConnectionChange(next)
    }

    /** Runs on the signalling thread unless the connection has been disposed meanwhile. */
    private fun later(step: () -> Unit) = signaling.execute { if (state != PeerConnectionState.CLOSED) step() }

    private fun media(sdp: String) = sdp.lines().filter { it.startsWith("m=") }.map { it.substringBefore(' ') }

    private fun token(length: Int) = List(length) { "abcdefghijklmnopqrstuvwxyz0123456789+/"[Random.nextInt(38)] }.joinToString("")

    private companion object {
        /** foundation, component, transport, priority, address, port, "typ" and the type. */
        val CANDIDATE = Regex("candidate:\\S+ \\d+ (udp|tcp) \\d+ \\S+ \\d+ typ (host|srflx|prflx|relay)( .*)?")
    }
}
