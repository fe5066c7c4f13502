/*
 * Runs a one-to-many WebRTC broadcast from the device camera and microphone, negotiated with a
 * server through signaling.call. start asks the server to prepare a session and builds the EGL
 * context, peer connection factory, capturer and tracks. It then activates the session and
 * launches a loop that polls for viewers every second, sends a preview frame every 10 seconds and
 * sends the location every 30 seconds. Each viewer gets its own send-only PeerConnection: its
 * offer is made locally, its answer and remote candidates arrive by polling, and local candidates
 * pass through the candidates channel to a forwarding coroutine. stop runs under a mutex, cancels
 * the loop, releases all media and confirms the end with the server.
 */
package org.obvivio.field

import android.content.Context
import android.graphics.Bitmap
import android.os.SystemClock
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.EglRenderer
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RendererCommon
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

// Resumes with the created description, or with null once a description has been set.
suspend fun description(operation: (SdpObserver) -> Unit): SessionDescription? = withTimeout(15_000) {
    // The isActive checks let only the first callback resume the continuation, so later or
    // repeated callbacks are ignored. If no callback arrives within 15 seconds, withTimeout
    // cancels the wait and throws.
    suspendCancellableCoroutine { continuation ->
        operation(object : SdpObserver {
            override fun onCreateSuccess(sdp: SessionDescription) {
                if (continuation.isActive) continuation.resume(sdp)
            }
            override fun onSetSuccess() {
                if (continuation.isActive) continuation.resume(null)
            }
            override fun onCreateFailure(error: String) {
                if (continuation.isActive) {
                    continuation.resumeWithException(IllegalStateException("Unable to negotiate video: $error"))
                }
            }
            override fun onSetFailure(error: String) {
                if (continuation.isActive) {
                    continuation.resumeWithException(
                        IllegalStateException("Unable to connect viewer: $error")
                    )
                }
            }
        })
    }
}

/**
 * changed receives the status text, the viewer count and whether the broadcast is live, and it is
 * the only way state reaches the caller.
 */
class NativeLiveEngine(
    private val context: Context,
    private val signaling: LiveSignaling,
    private val changed: (String, Int, Boolean) -> Unit
) {
    /**
     * Every launch runs on the main thread, so the engine's fields are touched from one thread.
     * SupervisorJob keeps one failed child from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Serialises stop calls, which can come from the user, camera callbacks, the loop's error
     * handler and close all at once.
     */
    private val stopMutex = Mutex()
    /**
     * The server's stream session id, or 0 when there is none. start requires 0, and stop keeps it
     * non-zero when the server did not confirm.
     */
    private var session = 0
    private var active = false
    private var job: Job? = null
    private var factory: PeerConnectionFactory? = null
    internal var renderer: SurfaceViewRenderer? = null
    private var egl: EglBase? = null
    private var camera: CameraVideoCapturer? = null
    private var source: VideoSource? = null
    private var audioSource: AudioSource? = null
    private var texture: SurfaceTextureHelper? = null
    private var video: VideoTrack? = null
    private var audio: AudioTrack? = null
    /**
     * Keyed by the server's connection id. An entry is added before negotiation and removed when
     * the server no longer lists that connection.
     */
    private val peers = mutableMapOf<Int, Peer>()
    /**
     * Holds at most 256 queued candidates. onIceCandidate stops the broadcast when trySend fails
     * because the channel is full.
     */
    internal val candidates = Channel<Pair<Int, IceCandidate>>(256)
    /**
     * elapsedRealtime in milliseconds of the last location report, used to space later reports.
     */
    internal var lastLocation = 0L
    private var disposed = false
    private var stopping = false
    /**
     * Raised by each start and each stop. A start attempt checks its own number in ensureActive,
     * so a stop or a newer start makes it abort.
     */
    private var generation = 0

    /**
     * cursor is the CandidateID of the last remote candidate applied and is sent back in each
     * poll. answered turns true once the remote answer has been set.
     */
    private data class Peer(
        val pc: PeerConnection,
        var cursor: Int = 0,
        var answered: Boolean = false
    )

    /**
     * Every request body starts from the current session id.
     */
    internal fun body() = JSONObject().put("streamSessionId", session)
    internal suspend fun call(action: String, data: JSONObject = body()) = signaling.call(action, data)

    /**
     * Any failure, including cancellation, runs stop so that media is released and a prepared
     * server session is ended.
     */
    suspend fun start(view: SurfaceViewRenderer, location: suspend () -> JSONObject) {
        check(!disposed && !active && !stopping && session == 0) { "Stop the previous broadcast before starting again." }
        val startGeneration = ++generation
        /**
         * Kept apart from session, which a concurrent stop may reset to 0, so the catch can still
         * end the session the server prepared.
         */
        var preparedSession = 0
        changed("Preparing broadcast…", 0, false)
        try {
            val prepared = call("prepare", JSONObject())
            session = prepared.getInt("streamSessionId")
            preparedSession = session
            // Checked after each suspension so that a stop, a close or a newer start during the
            // wait aborts this attempt.
            ensureActive(startGeneration)
            val placement = location()
            ensureActive(startGeneration)

            PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(context).createInitializationOptions()
            )
            egl = EglBase.create()
            factory = PeerConnectionFactory.builder()
                .setVideoEncoderFactory(DefaultVideoEncoderFactory(egl!!.eglBaseContext, true, true))
                .setVideoDecoderFactory(DefaultVideoDecoderFactory(egl!!.eglBaseContext))
                .createPeerConnectionFactory()
            renderer = view
            view.init(egl!!.eglBaseContext, null)
            view.setEnableHardwareScaler(true)
            view.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT)
            view.setMirror(false)

            val enumerator = Camera2Enumerator(context)
            // Prefers the first back-facing camera, then any camera, and fails when the list is
            // empty.
            val selectedCamera = enumerator.deviceNames.firstOrNull(enumerator::isBackFacing)
                ?: enumerator.deviceNames.firstOrNull()
                ?: error("No camera is available.")
            camera = enumerator.createCapturer(
                selectedCamera,
                object : CameraVideoCapturer.CameraEventsHandler {
                    // Capturer callbacks are moved onto the engine scope, where stop runs under
                    // the mutex.
                    override fun onCameraError(error: String) {
                        scope.launch { stop("Camera error: $error") }
                    }
                    override fun onCameraDisconnected() {
                        scope.launch { stop("Camera disconnected") }
                    }
                    override fun onCameraFreezed(error: String) {
                        scope.launch { stop("Camera stopped responding") }
                    }
                    override fun onCameraOpening(name: String) = Unit
                    override fun onFirstFrameAvailable() = Unit
                    override fun onCameraClosed() = Unit
                }
            ) ?: error("Camera could not be opened.")
            source = factory!!.createVideoSource(false)
            texture = SurfaceTextureHelper.create("SM-native-camera", egl!!.eglBaseContext)
            // The capturer must be initialised with the texture helper and source observer before
            // startCapture.
            camera!!.initialize(texture, context, source!!.capturerObserver)
            video = factory!!.createVideoTrack("sm-video", source)
            video!!.addSink(view)
            audioSource = factory!!.createAudioSource(MediaConstraints().apply {
                mandatory.add(MediaConstraints.KeyValuePair("googEchoCancellation", "true"))
                mandatory.add(MediaConstraints.KeyValuePair("googNoiseSuppression", "true"))
            })
            audio = factory!!.createAudioTrack("sm-audio", audioSource)
            // Captures 640x480 at 15 fps, which matches the 15 fps cap set on each viewer's video
            // sender.
            camera!!.startCapture(640, 480, 15)

            // Sends the placement JSON with the session id added. active becomes true only after
            // the server accepts it.
            call("activate", placement.put("streamSessionId", session))
            ensureActive(startGeneration)
            active = true
            lastLocation = SystemClock.elapsedRealtime()
            changed("Live · waiting for viewers", 0, true)
            job = scope.launch {
                try {
                    coroutineScope {
                        // Forward locally gathered ICE candidates to the server.
                        launch {
                            // Candidates for peers that were already removed are dropped instead
                            // of being sent.
                            for ((id, candidate) in candidates) {
                                if (!peers.containsKey(id)) continue
                                call(
                                    "candidate",
                                    body().put("connectionId", id)
                                        .put("candidate", candidate.sdp)
                                        .put("sdpMid", candidate.sdpMid)
                                        .put("sdpMLineIndex", candidate.sdpMLineIndex)
                                )
                            }
                        }
                        // Starting at 0 makes the first pass publish at once; after that a preview
                        // goes out at most every 10 000 ms.
                        var preview = 0L
                        while (isActive) {
                            poll(prepared)
                            val now = SystemClock.elapsedRealtime()
                            if (preview == 0L || now - preview >= 10_000) {
                                preview = now
                                publishPreview()
                            }
                            // lastLocation is set at activation, so the first periodic report
                            // comes about 30 seconds later.
                            if (now - lastLocation >= 30_000) {
                                lastLocation = now
                                call("location", location().put("streamSessionId", session))
                            }
                            delay(1_000)
                        }
                    }
                } catch (error: CancellationException) {
                    // Cancellation is rethrown, so stop cancelling this job does not cause a
                    // second stop.
                    throw error
                } catch (error: Exception) {
                    // Any other error, such as a poll status other than Live or a failed request,
                    // ends the broadcast with its message.
                    stop("Broadcast interrupted: ${error.message ?: "connection lost"}. Start again when connected.")
                }
            }
        } catch (error: Exception) {
            // NonCancellable lets cleanup and the server stop finish even when the caller of start
            // was cancelled.
            withContext(NonCancellable) {
                stop(
                    message = if (error is CancellationException) "Broadcast stopped"
                    else error.message ?: "Could not start streaming.",
                    preparedSession = preparedSession
                )
            }
            // Only cancellation propagates. Other errors have already been reported through
            // changed and are swallowed.
            if (error is CancellationException) throw error
        }
    }

    // Fails when the coroutine was cancelled or this start attempt was superseded or closed.
    private suspend fun ensureActive(attempt: Int) {
        // Throws CancellationException if this coroutine was cancelled, and IllegalStateException
        // if the engine closed or began stopping.
        currentCoroutineContext().ensureActive()
        check(!disposed && !stopping && attempt == generation) { "Broadcast was closed." }
    }

    /**
     * Sends each peer's cursor, checks that the stream is still Live and drops peers the server no
     * longer lists. It then creates peers for pending connections and applies answers and
     * candidates.
     */
    internal suspend fun poll(prepared: JSONObject) {
        val peerState = JSONObject()
        // For example, peers 7 and 9 with cursors 3 and 0 are sent as {"7":3,"9":0} in string
        // form.
        peers.forEach { (id, peer) -> peerState.put(id.toString(), peer.cursor) }
        val response = call("poll", body().put("cursors", peerState.toString()))
        // A failure here propagates to the broadcast loop, which stops the broadcast.
        check(response.optString("status") == "Live") { "Broadcast has ended on the server" }
        val connections = response.getJSONArray("connections")
        val connectionIds = List(connections.length()) { connections.getJSONObject(it).getInt("connectionId") }.toSet()
        // For example, with peers 3 and 5 and only connection 5 listed, peer 3 is disposed and
        // removed.
        peers.keys.filter { it !in connectionIds }.forEach { peers.remove(it)?.pc?.dispose() }
        val pending = response.getJSONArray("pending")
        for (i in 0 until pending.length()) {
            // A pending connection gets a peer only once; ids that already exist are skipped.
            val id = pending.getJSONObject(i).getInt("ConnectionID")
            if (!peers.containsKey(id)) createPeer(id, prepared)
        }
        for (i in 0 until connections.length()) {
            val data = connections.getJSONObject(i)
            val peer = peers[data.getInt("connectionId")] ?: continue
            val answer = data.optString("answer")
            // A blank answer means the viewer has not answered yet. The answer is applied only
            // once.
            if (!peer.answered && answer.isNotBlank()) {
                description {
                    peer.pc.setRemoteDescription(it, SessionDescription(SessionDescription.Type.ANSWER, answer))
                }
                peer.answered = true
            }
            // Remote candidates are added only after the answer. A false return from
            // addIceCandidate throws, and that ends the whole broadcast.
            if (peer.answered) {
                val ice = data.getJSONArray("candidates")
                for (j in 0 until ice.length()) {
                    val item = ice.getJSONObject(j)
                    check(peer.pc.addIceCandidate(
                        IceCandidate(item.optString("SdpMid"), item.optInt("SdpMLineIndex"), item.getString("Candidate"))
                    )) { "Viewer connection could not be established" }
                    // Advancing the cursor per candidate lets the next poll report how far this
                    // peer has got.
                    peer.cursor = item.getInt("CandidateID")
                }
            }
        }
        changed("Live", response.optInt("viewerCount"), true)
    }

    private suspend fun createPeer(id: Int, prepared: JSONObject) {
        val servers = prepared.getJSONArray("iceServers")
        // Builds one IceServer per entry in iceServers. A missing username or credential becomes
        // an empty string.
        val ice = List(servers.length()) { index ->
            val server = servers.getJSONObject(index)
            PeerConnection.IceServer.builder(server.getString("urls"))
                .setUsername(server.optString("username"))
                .setPassword(server.optString("credential"))
                .createIceServer()
        }
        val configuration = PeerConnection.RTCConfiguration(ice).apply {
            // The per-track addTrack calls below rely on Unified Plan semantics.
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
        }
        val pc = factory!!.createPeerConnection(configuration, object : EmptyPeerObserver() {
            // Called off the main thread. The candidate is queued with its connection id for the
            // forwarding coroutine.
            override fun onIceCandidate(candidate: IceCandidate) {
                if (candidates.trySend(id to candidate).isFailure) {
                    scope.launch { stop("Too many pending viewer connection updates") }
                }
            }
            override fun onConnectionChange(state: PeerConnection.PeerConnectionState) {
                if (state == PeerConnection.PeerConnectionState.FAILED) {
                    // The count reported is the number of local peers, not the server's viewer
                    // count.
                    scope.launch { changed("Live · a viewer connection failed", peers.size, active) }
                }
            }
        }) ?: error("Could not create viewer connection")
        // Registered before negotiation so that candidates gathered after setLocalDescription pass
        // the forwarder's containsKey check.
        peers[id] = Peer(pc)
        pc.addTrack(video, listOf("sm-stream"))
        pc.addTrack(audio, listOf("sm-stream"))
        // Caps every video encoding at 500 kbps and 15 fps. The parameters are read, changed and
        // passed back to setParameters.
        pc.senders.forEach { sender ->
            if (sender.track()?.kind() == "video") {
                sender.parameters.also {
                    it.encodings.forEach { encoding ->
                        encoding.maxBitrateBps = 500_000
                        encoding.maxFramerate = 15
                    }
                }.also(sender::setParameters)
            }
        }
        // Offering to receive neither audio nor video makes the connection send-only. createOffer
        // completes through onCreateSuccess, which is why the result is asserted non-null.
        val offer = description {
            val constraints = MediaConstraints().apply {
                mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "false"))
                mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false"))
            }
            pc.createOffer(it, constraints)
        }!!
        // Setting the local description resumes with null and starts local ICE gathering.
        description { pc.setLocalDescription(it, offer) }
        call("offer", body().put("connectionId", id).put("sdp", offer.description))
    }

    /**
     * Waits up to 2.5 s for the next frame at half scale and returns quietly when none arrives. It
     * then compresses the frame as JPEG at quality 70 off the main thread and sends it as Base64
     * without line breaks.
     */
    internal suspend fun publishPreview() {
        val view = renderer ?: return
        val image = withTimeoutOrNull(2_500) {
            suspendCancellableCoroutine<Bitmap> { continuation ->
                val listener = EglRenderer.FrameListener { frame -> continuation.resume(frame) }
                view.addFrameListener(listener, 0.5f)
                // A timeout cancels the wait, which removes the listener so a late frame is not
                // delivered.
                continuation.invokeOnCancellation { view.removeFrameListener(listener) }
            }
        } ?: return
        val jpeg = withContext(Dispatchers.Default) {
            ByteArrayOutputStream().use { out ->
                image.compress(Bitmap.CompressFormat.JPEG, 70, out)
                Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
            }
        }
        call("preview", body().put("jpeg", jpeg))
    }
    /**
     * Does nothing before start or after stop, when there is no audio track.
     */
    fun mute(muted: Boolean) { audio?.setEnabled(!muted) }
    fun switchCamera() {
        camera?.switchCamera(object : CameraVideoCapturer.CameraSwitchHandler {
            // The preview is mirrored only when the new camera is front-facing.
            override fun onCameraSwitchDone(front: Boolean) { scope.launch { renderer?.setMirror(front) } }
            override fun onCameraSwitchError(error: String) {
                scope.launch { changed("Camera could not be switched", peers.size, active) }
            }
        })
    }

    suspend fun stop(message: String = "Broadcast stopped", preparedSession: Int = 0) = stopMutex.withLock {
        // Raising generation makes any start still in progress fail its next ensureActive check.
        generation++
        stopping = true
        active = false
        val activeJob = job
        job = null
        // When stop is called from the loop's own catch, the job is the caller's own, and
        // cancelling it would cancel this stop.
        if (activeJob != null && activeJob != currentCoroutineContext()[Job]) activeJob.cancel()
        releaseMedia()
        // For example, if session is 0 and preparedSession is 42, the server is asked to end
        // session 42.
        val endingSession = if (session > 0) session else preparedSession
        changed("Camera stopped · confirming with server…", 0, false)
        try {
            if (endingSession > 0) {
                // Not cancellable, so the server confirmation runs to the end even when the caller
                // is cancelled.
                withContext(NonCancellable) {
                    call("stop", JSONObject().put("streamSessionId", endingSession))
                }
            }
            session = 0
            changed(message, 0, false)
        } catch (error: Exception) {
            // Keep the session so a later stop can confirm it with the server.
            session = endingSession
            changed(
                "Camera stopped. Server confirmation pending; tap Stop again when online.",
                0,
                false
            )
        } finally {
            // Cleared in every case, so start is allowed again once session is 0.
            stopping = false
        }
    }

    /**
     * Disposes peer connections first, then the capturer, tracks and sources, and finally the
     * factory and EGL context they were created from. Each field is set to null so that a later
     * call is a no-op.
     */
    private fun releaseMedia() {
        peers.values.forEach { it.pc.dispose() }; peers.clear()
        // Drains queued candidates so that none are forwarded after the peers are gone.
        while (candidates.tryReceive().isSuccess) {}
        // A failing stopCapture is ignored so that the remaining objects are still released.
        runCatching { camera?.stopCapture() }
        camera?.dispose(); camera = null
        // The sink is detached before the renderer is released.
        renderer?.let { video?.removeSink(it) }
        video?.dispose(); video = null
        audio?.dispose(); audio = null
        source?.dispose(); source = null
        audioSource?.dispose(); audioSource = null
        texture?.dispose(); texture = null
        renderer?.release(); renderer = null
        factory?.dispose(); factory = null
        egl?.release(); egl = null
    }

    /**
     * Sets disposed so that start is refused and pending starts abort. The scope is cancelled only
     * after stop has finished.
     */
    fun close() {
        disposed = true
        scope.launch {
            stop()
            scope.cancel()
        }
    }
    /**
     * Also true when the server has not yet confirmed a stop.
     */
    fun hasSession() = session > 0
}
