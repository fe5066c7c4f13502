/*
 * Stand-in of the native call core (its JNI library can't be had): one client's call. It keeps the
 * call state, inputs, publishing, permissions, subscriptions and tracks of the client, and sends it
 * the events a call would. Clients of this process that join the same room URL meet in a
 * StandInRoom; no server is contacted.
 */
package co.torvavel

import co.torvavel.model.CallState
import co.torvavel.webrtc.NativeAudioTrack
import co.torvavel.webrtc.NativeMedia
import co.torvavel.webrtc.NativeVideoTrack
import java.net.URI
import java.util.UUID
import java.util.concurrent.ScheduledFuture
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

/**
 * Call state, inputs, publishing and subscriptions live only as JSON objects in memory. Join and
 * leave finish within the call and send their events to the delegate at once, unlike a call core
 * that waits on a server. Each participant's description is rebuilt for the viewer from the other
 * call's own fields. A subscription change therefore shows at once in what that viewer sees. No
 * remote copy of another participant is kept.
 */
internal class CallError(message: String) : Exception(message)

internal fun fail(message: String): Nothing = throw CallError(message)

/** The room a call of the same room URL joins. */
internal class StandInRoom(val name: String) {
    val sessionId = UUID.randomUUID().toString()
    val calls = ArrayList<StandInCall>()
    val recordings = LinkedHashMap<String, JsonObject>()
    val liveStreams = LinkedHashMap<String, JsonObject>()
    val liveStreamEndpoints = HashMap<String, MutableSet<String>>()
    var transcription: JsonObject? = null
    var activeSpeaker: StandInCall? = null

    fun broadcast(action: String, vararg fields: Pair<String, Any?>) = calls.forEach { it.event(action, *fields) }

    /** Tells everyone in the room how the call looks to them now. */
    fun announce(call: StandInCall) = calls.forEach { it.event("participant-updated", "participant" to call.participant(it)) }
}

internal class StandInCall(val handle: Long) {
    var delegate: CallClient? = null
    val id: String = UUID.randomUUID().toString()
    private val joinedAt = System.currentTimeMillis()
    var userName: String? = null
    var state = CallState.initialized
    var room: StandInRoom? = null
    private var token: String? = null
    private var config: JsonObject? = null
    var inputs: JsonObject = DEFAULT_INPUTS
    var publishing: JsonObject = PUBLISHING_DEFAULTS.with("customVideo" to obj(), "customAudio" to obj())
    var permissions: JsonObject = permissions(false)
    val subscriptions = LinkedHashMap<String, JsonObject>()
    var profiles: JsonObject = obj("base" to DEFAULT_MEDIA_SUBSCRIPTION)
    /** Pointers of the tracks sent: camera, microphone, screenVideo, customVideo/name, customAudio/name. */
    val tracks = LinkedHashMap<String, Long>()
    var iceConfig: JsonElement? = null
    var proxyUrl: String? = null
    var localAudioObserver: ScheduledFuture<*>? = null
    var remoteAudioObserver: ScheduledFuture<*>? = null

    val joined get() = state == CallState.joined

    fun requireRoom(): StandInRoom = room?.takeIf { joined } ?: fail("Not in a call")

    @OptIn(ExperimentalSerializationApi::class)
    fun event(action: String, vararg fields: Pair<String, Any?>) {
        delegate?.eventListener(obj("action" to action, *fields).toString())
    }

    private fun isAdmin() = permissions["canAdmin"].toString().contains("\"participants\"")

    fun requireAdmin() {
        if (!isAdmin()) fail("Not allowed: the participants admin permission is needed")
    }

    /** The level, 0 to 1, of the audio this call sends: that of its loudest custom audio track. */
    fun audioLevel(): Float = tracks.filterKeys { it.startsWith("customAudio/") }.values
        .maxOfOrNull { (NativeMedia[it] as? NativeAudioTrack)?.source?.level ?: 0f } ?: 0f

    // ---- participants as seen by a viewer ----

    private fun trackId(key: String): String? = tracks[key]?.let {
        when (val track = NativeMedia[it]) {
            is NativeVideoTrack -> track.id
            is NativeAudioTrack -> track.id
            else -> null
        }
    }

    private fun trackInfo(viewer: StandInCall, kind: String, key: String, enabled: Boolean, published: Boolean, subscribed: String): JsonObject {
        val local = viewer === this
        val permitted = permissions["canSend"].toString().contains("\"$kind\"")
        val trackId = trackId(key)
        val state = when {
            !permitted || trackId == null || !enabled || (!local && !published) -> "off"
            local || subscribed == "subscribed" -> "playable"
            else -> "receivable"
        }
        return obj(
            "state" to state,
            "subscribed" to subscribed,
            "track" to trackId?.takeIf { state == "playable" }?.let { obj("id" to it) },
            "offReasons" to when {
                state != "off" -> null
                !permitted -> listOf("sendPermission")
                else -> listOf("user")
            },
        )
    }

    fun participant(viewer: StandInCall): JsonObject {
        val media = viewer.subscriptions[id].obj("media")
        fun subscribed(kind: String, name: String? = null) =
            (if (name == null) media.obj(kind) else media.obj(kind).obj(name)).str("subscriptionState") ?: "subscribed"
        fun enabled(kind: String, name: String? = null) =
            (if (name == null) inputs.obj(kind) else inputs.obj(kind).obj(name)).bool("isEnabled") == true
        fun published(kind: String, name: String? = null) =
            (if (name == null) publishing.obj(kind) else publishing.obj(kind).obj(name)).bool("isPublishing") == true
        fun custom(kind: String) = inputs.obj(kind).orEmpty().keys.associateWith { name ->
            trackInfo(viewer, kind, "$kind/$name", enabled(kind, name), published(kind, name), subscribed(kind, name))
        }
        return obj(
            "id" to id,
            "info" to obj(
                "joinedAt" to joinedAt,
                "isLocal" to (viewer === this),
                "isOwner" to isAdmin(),
                "userId" to null,
                "userName" to userName,
                "permissions" to permissions,
            ),
            "media" to obj(
                "camera" to trackInfo(viewer, "camera", "camera", enabled("camera"), published("camera"), subscribed("camera")),
                "microphone" to trackInfo(viewer, "microphone", "microphone", enabled("microphone"), published("microphone"), subscribed("microphone")),
                "screenAudio" to trackInfo(viewer, "screenAudio", "screenAudio", false, false, subscribed("screenAudio")),
                "screenVideo" to trackInfo(viewer, "screenVideo", "screenVideo", enabled("screenVideo"), published("screenVideo"), subscribed("screenVideo")),
                "customAudio" to custom("customAudio"),
                "customVideo" to custom("customVideo"),
            ),
        )
    }

    fun participantsJson(): JsonObject {
        val others = room?.takeIf { joined }?.calls.orEmpty().filter { it !== this }
        return json(mapOf("local" to participant(this)) + others.associate { it.id to it.participant(this) }) as JsonObject
    }

    // ---- joining and leaving ----

    fun configurationFor(url: String, token: String?): JsonObject {
        val uri = runCatching { URI(url) }.getOrNull()
        val roomName = uri?.path?.split('/')?.lastOrNull { it.isNotEmpty() }
        if (uri?.scheme !in listOf("http", "https") || uri?.host.isNullOrEmpty() || roomName == null) {
            fail("Invalid room URL: $url")
        }
        // Holding any token makes the caller an owner here, with participants, streaming and
        // transcription admin rights. The token itself is never read or checked, whereas a real
        // call's rights come from what its server finds in the token.
        val owner = token != null
        return obj(
            "roomName" to roomName,
            "initialUserName" to userName,
            "userId" to null,
            "isOwner" to owner,
            "initialCameraEnabled" to (inputs.obj("camera").bool("isEnabled") == true),
            "initialMicrophoneEnabled" to (inputs.obj("microphone").bool("isEnabled") == true),
            "recordingMode" to "cloud",
            "ejectAtRoomExpiration" to false,
            "ejectAtTokenExpiration" to false,
            "permissionsOnJoin" to permissions(owner),
            "defaultStreamingEndpoints" to emptyList<String>(),
            "terseLoggingEnabled" to false,
        )
    }

    fun join(url: String, token: String?, clientSettings: JsonElement?): JsonObject {
        if (state == CallState.joining || joined) fail("Already in a call")
        val configuration = configurationFor(url, token)
        applyInputs(clientSettings.obj("inputs"))
        applyPublishing(clientSettings.obj("publishing"))
        this.token = token
        config = configuration
        permissions = configuration["permissionsOnJoin"] as JsonObject
        CallClient.getLibraryName()
        CallClient.getDailyAndroidVersion()
        CallClient.getIgnoredNetworkDevices()
        changeState(CallState.joining)
        val room = rooms.getOrPut(configuration.str("roomName")!!) { StandInRoom(configuration.str("roomName")!!) }
        this.room = room
        room.calls.add(this)
        state = CallState.joined
        acquireMedia()
        if (inputs.obj("screenVideo").bool("isEnabled") == true) acquireScreen()
        changeState(CallState.joined)
        event("inputs-updated", "inputs" to inputs)
        event("publishing-updated", "publishing" to publishing)
        event("participant-joined", "participant" to participant(this))
        for (other in room.calls.filter { it !== this }) {
            subscriptions[other.id] = defaultSubscription()
            other.subscriptions[id] = other.defaultSubscription()
            event("participant-joined", "participant" to other.participant(this))
            other.event("participant-joined", "participant" to participant(other))
            other.event("subscriptions-updated", "subscriptions" to other.subscriptions)
        }
        event("subscription-profiles-updated", "profiles" to profiles)
        event("subscriptions-updated", "subscriptions" to subscriptions)
        room.broadcast("participant-counts-updated", "present" to room.calls.size, "hidden" to 0)
        event("network-stats-updated", *networkStats().entries.map { it.key to it.value }.toTypedArray())
        return obj("meetingSession" to obj("id" to room.sessionId), "callConfig" to configuration)
    }

    private fun changeState(newState: CallState) {
        state = newState
        event("call-state-updated", "state" to newState, "callConfiguration" to config.takeIf { newState == CallState.joined })
    }

    /** Loopback: nothing is lost between clients of one process. */
    fun networkStats() = obj(
        "stats" to obj(
            "latest" to obj("totalRecvPacketLoss" to 0, "totalSendPacketLoss" to 0),
            "worstVideoRecvPacketLoss" to 0,
            "worstVideoSendPacketLoss" to 0,
        ),
        "quality" to 100,
        "threshold" to "good",
        "previousThreshold" to null,
    )

    fun leave() {
        val room = room ?: return
        changeState(CallState.leaving)
        room.calls.remove(this)
        this.room = null
        localAudioObserver?.cancel(false)
        remoteAudioObserver?.cancel(false)
        if (room.activeSpeaker === this) room.activeSpeaker = null
        for (other in room.calls) {
            other.subscriptions.remove(id)
            other.event("participant-left", "participant" to participant(other), "leftReason" to "leftCall")
            event("participant-left", "participant" to other.participant(this), "leftReason" to "leftCall")
            subscriptions.remove(other.id)
        }
        room.broadcast("participant-counts-updated", "present" to room.calls.size, "hidden" to 0)
        if (room.calls.isEmpty()) rooms.remove(room.name)
        listOf("camera", "microphone", "screenVideo").forEach { replaceTrack(it, null) }
        changeState(CallState.left)
    }

    // ---- inputs and media ----

    fun defaultSubscription() = obj("profile" to "base", "media" to profiles.obj("base"))

    fun applyPublishing(update: JsonElement?) {
        publishing = applyUpdate(publishing, update, PUBLISHING_DEFAULTS) as JsonObject
    }

    /** Applies an inputs update, getting or dropping media as the inputs now ask. */
    fun applyInputs(update: JsonElement?) {
        val old = inputs
        inputs = applyUpdate(inputs, update, DEFAULT_INPUTS) as JsonObject
        try {
            val device = inputs.obj("microphone").obj("settings").str("deviceId")
            if (device != old.obj("microphone").obj("settings").str("deviceId") && device != null) {
                CallClient.setAudioDeviceCB(device)
            }
            if (joined && (old["camera"] != inputs["camera"] || old["microphone"] != inputs["microphone"])) acquireMedia()
            val screen = inputs.obj("screenVideo").bool("isEnabled") == true
            if (joined && screen != (old.obj("screenVideo").bool("isEnabled") == true)) {
                if (screen) acquireScreen() else replaceTrack("screenVideo", null)
            }
        } catch (e: Exception) {
            inputs = old
            fail(e.message ?: e.toString())
        }
    }

    private fun addedTracks(getMedia: () -> Unit): List<Long> {
        val stream = NativeMedia.stream(handle)
        stream.clear()
        getMedia()
        return stream.toList().also { stream.clear() }
    }

    private fun acquireMedia() {
        val camera = inputs.obj("camera")
        val settings = camera.obj("settings")
        val processor = videoProcessorConstraint(settings.obj("processor"))
        val video = obj(
            "deviceId" to settings.str("deviceId")?.let { obj("exact" to it) },
            "facingMode" to obj("ideal" to settings.str("facingMode")),
            "frameRate" to obj("ideal" to settings?.get("frameRate")),
            "width" to obj("ideal" to settings?.get("width")),
            "height" to obj("ideal" to settings?.get("height")),
            "torch" to obj("ideal" to settings?.get("torch")),
            "zoomRatio" to obj("ideal" to settings?.get("zoom")),
            "dailyVideoProcessor" to processor,
            // The processor gets the credential of the call, the meeting token it joined with.
            "dailyVideoProcessorData" to token.takeIf { processor != null },
        )
        val constraints = obj(
            "video" to video.takeIf { camera.bool("isEnabled") == true },
            "audio" to obj().takeIf { inputs.obj("microphone").bool("isEnabled") == true },
        )
        val added = addedTracks { CallClient.getUserMedia(handle, constraints.toString()) }
        replaceTrack("camera", added.firstOrNull { NativeMedia[it] is NativeVideoTrack })
        replaceTrack("microphone", added.firstOrNull { NativeMedia[it] is NativeAudioTrack })
    }

    private fun acquireScreen() {
        var shared = false
        val added = addedTracks { shared = CallClient.getDisplayMedia(handle) }
        if (!shared) fail("Screen share failed")
        replaceTrack("screenVideo", added.firstOrNull())
    }

    fun replaceTrack(key: String, pointer: Long?) {
        tracks.remove(key)?.takeIf { it != pointer }?.let { NativeMedia.remove(it) }
        pointer?.let { tracks[key] = it }
    }

    /** A custom track added, replaced or (with null) removed. */
    fun setCustomTrack(kind: String, name: String, pointer: Long?) {
        replaceTrack("$kind/$name", pointer)
        val entry = pointer?.let { obj("isEnabled" to true, "settings" to obj("customTrack" to obj("id" to trackId("$kind/$name")))) }
        inputs = inputs.with(kind to (entry?.let { inputs.obj(kind).orEmpty() + (name to it) } ?: (inputs.obj(kind).orEmpty() - name)))
        val publishingEntry = publishing.obj(kind)?.get(name) ?: PUBLISHING_DEFAULTS.obj(kind).obj("*")
        publishing = publishing.with(
            kind to (if (pointer != null) publishing.obj(kind).orEmpty() + (name to publishingEntry!!) else publishing.obj(kind).orEmpty() - name)
        )
        event("inputs-updated", "inputs" to inputs)
        event("publishing-updated", "publishing" to publishing)
        room?.takeIf { joined }?.announce(this)
    }

    // ---- subscriptions ----

    fun updateSubscriptions(forParticipants: JsonObject?, forProfiles: JsonObject?) {
        forParticipants?.forEach { (participantId, update) ->
            val current = subscriptions[participantId] ?: defaultSubscription()
            val profile = update.str("profile")
            val base = if (profile != null) obj("profile" to profile, "media" to (profiles.obj(profile) ?: fail("Unknown profile $profile"))) else current
            subscriptions[participantId] = applyUpdate(base, (update as? JsonObject)?.without("profile") ?: update, SUBSCRIPTION_SETTINGS_DEFAULTS) as JsonObject
        }
        forProfiles?.forEach { (profile, update) ->
            subscriptions.replaceAll { _, settings ->
                if (settings.str("profile") == profile) applyUpdate(settings, update, SUBSCRIPTION_SETTINGS_DEFAULTS) as JsonObject else settings
            }
        }
        subscriptionsChanged()
    }

    fun updateProfiles(update: JsonObject) {
        update.forEach { (profile, mediaUpdate) ->
            val media = applyUpdate(profiles.obj(profile), mediaUpdate, SUBSCRIPTION_DEFAULTS) as JsonObject
            profiles = profiles.with(profile to media)
            subscriptions.replaceAll { _, settings -> if (settings.str("profile") == profile) settings.with("media" to media) else settings }
        }
        event("subscription-profiles-updated", "profiles" to profiles)
        subscriptionsChanged()
    }

    private fun subscriptionsChanged() {
        event("subscriptions-updated", "subscriptions" to subscriptions)
        room?.takeIf { joined }?.calls?.filter { it !== this && it.id in subscriptions }?.forEach {
            event("participant-updated", "participant" to it.participant(this))
        }
    }

    companion object {
        val rooms = HashMap<String, StandInRoom>()

        fun permissions(owner: Boolean) = obj(
            "hasPresence" to true,
            "canSend" to listOf("camera", "microphone", "screenVideo", "screenAudio", "customVideo", "customAudio"),
            "canAdmin" to if (owner) listOf("participants", "streaming", "transcription") else emptyList(),
            "canReceive" to obj(
                "base" to obj(
                    "camera" to true, "microphone" to true, "screenVideo" to true, "screenAudio" to true,
                    "customVideo" to obj(), "customAudio" to obj(),
                ),
            ),
        )

        /** The engine's processor names for those of the settings. */
        fun videoProcessorConstraint(processor: JsonObject?): JsonObject? = when (processor.str("processor")) {
            "background-blur" -> obj("processor" to "backgroundBlur", "strength" to processor?.get("strength"))
            "background-image" -> obj("processor" to "backgroundImage", "path" to processor?.get("path"))
            else -> null
        }

        private val VIDEO_SEND = obj(
            "maxQuality" to "high",
            "encodings" to obj(
                "low" to obj("maxBitrate" to 80_000, "maxFramerate" to 10, "scaleResolutionDownBy" to 4),
                "medium" to obj("maxBitrate" to 680_000, "maxFramerate" to 30, "scaleResolutionDownBy" to 2),
                "high" to obj("maxBitrate" to 2_500_000, "maxFramerate" to 30, "scaleResolutionDownBy" to 1),
            ),
            "preferredCodec" to "vp8",
            "allowAdaptiveLayers" to false,
            "startBitrate" to 680_000,
            "adaptiveLayerMaxBitrate" to null,
        )

        private val AUDIO_SEND = obj("channelConfig" to "mono", "bitRate" to null)

        val DEFAULT_INPUTS = obj(
            "camera" to obj(
                "isEnabled" to true,
                "settings" to obj(
                    "deviceId" to null, "width" to 1280, "height" to 720, "frameRate" to 30, "facingMode" to "user",
                    "torch" to false, "zoom" to 1.0, "processor" to obj("processor" to "none"),
                ),
            ),
            "microphone" to obj("isEnabled" to true, "settings" to obj("deviceId" to null)),
            "customVideo" to obj(),
            "customAudio" to obj(),
            "screenVideo" to obj("isEnabled" to false),
        )

        /** Defaults of the publishing settings; "*" gives those of any custom track. */
        val PUBLISHING_DEFAULTS = obj(
            "camera" to obj("isPublishing" to true, "sendSettings" to VIDEO_SEND),
            "microphone" to obj("isPublishing" to true, "sendSettings" to AUDIO_SEND),
            "customVideo" to obj("*" to obj("isPublishing" to false, "sendSettings" to VIDEO_SEND)),
            "customAudio" to obj("*" to obj("isPublishing" to false, "sendSettings" to AUDIO_SEND)),
            "screenVideo" to obj("isPublishing" to true, "sendSettings" to VIDEO_SEND),
        )

        /** Defaults of the media subscriptions; "*" gives those of any custom track. */
        val SUBSCRIPTION_DEFAULTS: JsonObject = run {
            val audio = obj("subscriptionState" to "subscribed")
            val video = obj("subscriptionState" to "subscribed", "receiveSettings" to obj("maxQuality" to "high"))
            obj(
                "microphone" to audio, "camera" to video, "screenAudio" to audio, "screenVideo" to video,
                "customAudio" to obj("*" to audio), "customVideo" to obj("*" to video),
            )
        }

        val DEFAULT_MEDIA_SUBSCRIPTION = SUBSCRIPTION_DEFAULTS.with("customAudio" to obj(), "customVideo" to obj())

        private val SUBSCRIPTION_SETTINGS_DEFAULTS = obj("profile" to "base", "media" to SUBSCRIPTION_DEFAULTS)
    }
}
