/*
 * Stand-in of the native call core (its JNI library can't be had): the functions CallClient calls
 * into it, on the client's handler thread. Each request is answered through the delegate with a
 * request-completed event, after the events the call sends for it; a request that can't be done
 * is answered with its error.
 */
package co.torvavel

import co.torvavel.model.MediaDeviceInfo
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Guards every call and room of the stand-in. */
internal val coreLock = Any()

private val calls = HashMap<Long, StandInCall>()
private val nextHandle = AtomicLong(1)
private val timers = Executors.newSingleThreadScheduledExecutor { Thread(it, "StandInCore").apply { isDaemon = true } }

private fun <T> call(handle: Long, block: StandInCall.() -> T): T = synchronized(coreLock) { calls.getValue(handle).block() }

private fun request(handle: Long, requestId: Long, block: StandInCall.() -> Any?) = call(handle) {
    val (error, success) = try {
        null to block()
    } catch (e: CallError) {
        e.message to null
    }
    event(
        "request-completed",
        "requestId" to requestId,
        "requestError" to error?.let { obj("msg" to it) },
        "requestSuccess" to success,
    )
}

private fun parse(text: String?) = text?.let { Json.parseToJsonElement(it) }

/** The key of the running stream with this id, or of the only one. */
private fun running(streams: Map<String, JsonObject>, streamId: String?, what: String): String {
    val key = streamId ?: streams.keys.firstOrNull() ?: fail("No $what is running")
    return if (key in streams) key else fail("No $what $key")
}

private fun updateLayout(streams: MutableMap<String, JsonObject>, settingsJson: String, streamId: String?, what: String) {
    val key = running(streams, streamId, what)
    streams[key] = streams.getValue(key).with("layout" to (parse(settingsJson).obj("layout") ?: streams.getValue(key)["layout"]))
}

internal fun new_(): Long = synchronized(coreLock) {
    nextHandle.getAndIncrement().also { calls[it] = StandInCall(it) }
}

internal fun nativeSetDelegate(handle: Long, delegate: CallClient) = call(handle) { this.delegate = delegate }

internal fun nativeDestroy(handle: Long) = synchronized(coreLock) {
    calls.remove(handle)?.run {
        leave()
        tracks.keys.toList().forEach { replaceTrack(it, null) }
        delegate = null
    }
    Unit
}

internal fun nativeInputs(handle: Long): String = call(handle) { inputs.toString() }

internal fun nativePublishing(handle: Long): String = call(handle) { publishing.toString() }

internal fun nativeParticipants(handle: Long): String = call(handle) { participantsJson().toString() }

internal fun nativeGetNetworkStats(handle: Long): String? = call(handle) { networkStats().toString().takeIf { joined } }

internal fun nativeAvailableDevices(handle: Long): String {
    val devices = Json.decodeFromString(ListSerializer(MediaDeviceInfo.serializer()), CallClient.enumerateDevices())
    return obj(
        "camera" to devices.filter { it.kind == "videoinput" }.map { Json.encodeToJsonElement(MediaDeviceInfo.serializer(), it) },
        "audio" to devices.filter { it.kind == "audio" }.map { Json.encodeToJsonElement(MediaDeviceInfo.serializer(), it) },
    ).toString()
}

internal fun nativeTriggerOnDeviceChange(handle: Long) {
    val devices = parse(nativeAvailableDevices(handle))
    call(handle) { event("available-devices-updated", "availableDevices" to devices) }
}

internal fun join(handle: Long, requestId: Long, url: String, token: String?, clientSettings: String?) =
    request(handle, requestId) { join(url, token, parse(clientSettings)) }

internal fun nativeLeave(handle: Long, requestId: Long) = request(handle, requestId) { leave() }

internal fun nativeCallConfigFor(handle: Long, requestId: Long, url: String, token: String?) =
    request(handle, requestId) { configurationFor(url, token) }

internal fun updateInputs(handle: Long, requestId: Long, inputsJson: String) = request(handle, requestId) {
    applyInputs(parse(inputsJson))
    event("inputs-updated", "inputs" to inputs)
    room?.takeIf { joined }?.announce(this)
}

internal fun updatePublishing(handle: Long, requestId: Long, publishingJson: String) = request(handle, requestId) {
    applyPublishing(parse(publishingJson))
    event("publishing-updated", "publishing" to publishing)
    room?.takeIf { joined }?.announce(this)
}

internal fun nativeSetUserName(handle: Long, requestId: Long, userName: String) = request(handle, requestId) {
    this.userName = userName
    room?.takeIf { joined }?.announce(this)
}

internal fun nativeUpdatePermissions(handle: Long, requestId: Long, updateJson: String) = request(handle, requestId) {
    permissions = applyUpdate(permissions, parse(updateJson), permissions) as JsonObject
    room?.takeIf { joined }?.announce(this)
}

internal fun nativeUpdateRemoteParticipants(handle: Long, requestId: Long, updatesJson: String) = request(handle, requestId) {
    val room = requireRoom()
    requireAdmin()
    (parse(updatesJson) as JsonObject).forEach { (participantId, update) ->
        val other = room.calls.firstOrNull { it.id == participantId && it !== this } ?: fail("No participant $participantId")
        update.obj("permissions")?.let { other.permissions = applyUpdate(other.permissions, it, other.permissions) as JsonObject }
        // A remote input can be turned off, not on.
        val off = update.obj("inputsEnabled").orEmpty().filterValues { (it as? JsonPrimitive)?.content == "false" }.keys
            .map { if (it == "screenShare") "screenVideo" else it }
        if (off.isNotEmpty()) {
            other.applyInputs(obj(*off.map { it to false }.toTypedArray()))
            other.event("inputs-updated", "inputs" to other.inputs)
        }
        room.announce(other)
    }
}

internal fun nativeEjectRemoteParticipants(handle: Long, requestId: Long, idsJson: String) = request(handle, requestId) {
    val room = requireRoom()
    requireAdmin()
    (parse(idsJson) as JsonArray).map { (it as JsonPrimitive).content }.forEach { participantId ->
        (room.calls.firstOrNull { it.id == participantId && it !== this } ?: fail("No participant $participantId")).leave()
    }
}

internal fun nativeSendAppMessage(handle: Long, requestId: Long, message: String, participantId: String?) =
    request(handle, requestId) {
        val data = runCatching { Json.parseToJsonElement(message) }.getOrElse { fail("The message is not JSON") }
        val others = requireRoom().calls.filter { it !== this }
        val recipients = if (participantId == null) others else others.filter { it.id == participantId }
        if (participantId != null && recipients.isEmpty()) fail("No participant $participantId")
        recipients.forEach { it.event("app-message", "msgData" to data, "from" to id) }
    }

internal fun nativeSetIceConfig(handle: Long, requestId: Long, iceConfigJson: String?) =
    request(handle, requestId) { iceConfig = parse(iceConfigJson) }

internal fun nativeSetProxyUrl(handle: Long, requestId: Long, proxyUrl: String?) =
    request(handle, requestId) { this.proxyUrl = proxyUrl }

// ---- custom tracks ----

private fun StandInCall.customTrack(kind: String, name: String, pointer: Long?, exists: Boolean) {
    if (("$kind/$name" in tracks) != exists) fail(if (exists) "No custom track $name" else "Custom track $name exists")
    setCustomTrack(kind, name, pointer)
}

internal fun nativeAddCustomVideoTrack(handle: Long, requestId: Long, name: String, trackPointer: Long) =
    request(handle, requestId) { customTrack("customVideo", name, trackPointer, false) }

internal fun nativeUpdateCustomVideoTrack(handle: Long, requestId: Long, name: String, trackPointer: Long) =
    request(handle, requestId) { customTrack("customVideo", name, trackPointer, true) }

internal fun nativeRemoveCustomVideoTrack(handle: Long, requestId: Long, name: String) =
    request(handle, requestId) { customTrack("customVideo", name, null, true) }

internal fun nativeAddCustomAudioTrack(handle: Long, requestId: Long, name: String, trackPointer: Long) =
    request(handle, requestId) { customTrack("customAudio", name, trackPointer, false) }

internal fun nativeUpdateCustomAudioTrack(handle: Long, requestId: Long, name: String, trackPointer: Long) =
    request(handle, requestId) { customTrack("customAudio", name, trackPointer, true) }

internal fun nativeRemoveCustomAudioTrack(handle: Long, requestId: Long, name: String) =
    request(handle, requestId) { customTrack("customAudio", name, null, true) }

// ---- subscriptions ----

internal fun nativeUpdateSubscriptions(handle: Long, requestId: Long, forParticipants: String?, forProfiles: String?) =
    request(handle, requestId) { updateSubscriptions(parse(forParticipants) as JsonObject?, parse(forProfiles) as JsonObject?) }

internal fun nativeUpdateSubscriptionProfiles(handle: Long, requestId: Long, profilesJson: String) =
    request(handle, requestId) { updateProfiles(parse(profilesJson) as JsonObject) }

// ---- recording, live streaming, transcription ----

internal fun nativeStartRecording(handle: Long, requestId: Long, propertiesJson: String) = request(handle, requestId) {
    val room = requireRoom()
    val properties = parse(propertiesJson)
    if (room.recordings.isNotEmpty() && properties.bool("forceNew") != true) fail("A recording is already running")
    val streamId = properties.str("instanceId") ?: UUID.randomUUID().toString()
    val status = obj(
        "recordingId" to UUID.randomUUID().toString(),
        "startedBy" to id,
        "layout" to properties.obj("streamingSettings")?.get("layout"),
        "streamId" to streamId,
    )
    room.recordings[streamId] = status
    room.broadcast("recording-started", "status" to status)
    streamId
}

internal fun nativeUpdateRecording(handle: Long, requestId: Long, settingsJson: String, streamId: String?) =
    request(handle, requestId) { updateLayout(requireRoom().recordings, settingsJson, streamId, "recording") }

internal fun nativeStopRecording(handle: Long, requestId: Long, streamId: String?) = request(handle, requestId) {
    val room = requireRoom()
    val key = running(room.recordings, streamId, "recording")
    room.recordings.remove(key)
    room.broadcast("recording-stopped", "streamId" to key)
}

internal fun nativeStartLiveStream(handle: Long, requestId: Long, propertiesJson: String) = request(handle, requestId) {
    val room = requireRoom()
    val properties = parse(propertiesJson)
    if (room.liveStreams.isNotEmpty() && properties.bool("forceNew") != true) fail("A live stream is already running")
    val endpoints = (properties.obj("endpoints")?.get("endpoints") as? JsonArray).orEmpty().map { (it as JsonPrimitive).content }
    if (endpoints.isEmpty()) fail("No live streaming endpoint given")
    val streamId = properties.str("streamId") ?: UUID.randomUUID().toString()
    val status = obj("startedBy" to id, "layout" to properties.obj("streamingSettings")?.get("layout"), "streamId" to streamId)
    room.liveStreams[streamId] = status
    room.liveStreamEndpoints[streamId] = endpoints.toMutableSet()
    room.broadcast("live-stream-started", "status" to status)
    streamId
}

internal fun nativeUpdateLiveStream(handle: Long, requestId: Long, settingsJson: String, streamId: String?) =
    request(handle, requestId) { updateLayout(requireRoom().liveStreams, settingsJson, streamId, "live stream") }

private fun StandInCall.liveStreamEndpoints(endpointsJson: String, streamId: String?, add: Boolean) {
    val room = requireRoom()
    val endpoints = room.liveStreamEndpoints.getValue(running(room.liveStreams, streamId, "live stream"))
    val given = (parse(endpointsJson).let { it as? JsonObject }?.get("endpoints") as JsonArray).map { (it as JsonPrimitive).content }
    if (add) endpoints.addAll(given) else endpoints.removeAll(given.toSet())
}

internal fun nativeAddLiveStreamingEndpoints(handle: Long, requestId: Long, endpointsJson: String, streamId: String?) =
    request(handle, requestId) { liveStreamEndpoints(endpointsJson, streamId, true) }

internal fun nativeRemoveLiveStreamingEndpoints(handle: Long, requestId: Long, endpointsJson: String, streamId: String?) =
    request(handle, requestId) { liveStreamEndpoints(endpointsJson, streamId, false) }

internal fun nativeStopLiveStream(handle: Long, requestId: Long, streamId: String?) = request(handle, requestId) {
    val room = requireRoom()
    val key = running(room.liveStreams, streamId, "live stream")
    room.liveStreams.remove(key)
    room.liveStreamEndpoints.remove(key)
    room.broadcast("live-stream-stopped", "streamId" to key)
}

internal fun nativeStartTranscription(handle: Long, requestId: Long, propertiesJson: String) = request(handle, requestId) {
    val room = requireRoom()
    if (room.transcription != null) fail("A transcription is already running")
    val properties = parse(propertiesJson)
    val status = obj("startedBy" to id, "language" to properties.str("language"), "model" to properties.str("model"))
    room.transcription = status
    room.broadcast("transcription-started", "status" to status)
}

internal fun nativeStopTranscription(handle: Long, requestId: Long) = request(handle, requestId) {
    val room = requireRoom()
    room.transcription ?: fail("No transcription is running")
    room.transcription = null
    room.broadcast("transcription-stopped", "updatedBy" to id, "stoppedByError" to false)
}

// ---- audio levels ----

private fun observe(handle: Long, intervalMs: Long, report: StandInCall.() -> Unit) = timers.scheduleWithFixedDelay(
    { synchronized(coreLock) { calls[handle]?.report() } },
    0, if (intervalMs > 0) intervalMs else 200, TimeUnit.MILLISECONDS,
)

internal fun nativeStartLocalAudioLevelObserver(handle: Long, requestId: Long, intervalMs: Long) = request(handle, requestId) {
    localAudioObserver?.cancel(false)
    localAudioObserver = observe(handle, intervalMs) { event("local-audio-level", "audioLevel" to audioLevel()) }
}

internal fun nativeStopLocalAudioLevelObserver(handle: Long, requestId: Long) = request(handle, requestId) {
    localAudioObserver?.cancel(false)
    localAudioObserver = null
}

internal fun nativeStartRemoteParticipantsAudioLevelObserver(handle: Long, requestId: Long, intervalMs: Long) =
    request(handle, requestId) {
        requireRoom()
        remoteAudioObserver?.cancel(false)
        remoteAudioObserver = observe(handle, intervalMs) {
            val others = room?.calls.orEmpty().filter { it !== this }
            event("remote-participants-audio-level", "participantsAudioLevel" to others.associate { it.id to it.audioLevel() })
        }
    }

internal fun nativeStopRemoteParticipantsAudioLevelObserver(handle: Long, requestId: Long) = request(handle, requestId) {
    remoteAudioObserver?.cancel(false)
    remoteAudioObserver = null
}

/** After audio was written: the loudest participant of each room above a whisper speaks. */
internal fun updateActiveSpeakers() = synchronized(coreLock) {
    for (room in StandInCall.rooms.values) {
        val speaker = room.calls.maxByOrNull { it.audioLevel() }?.takeIf { it.audioLevel() > 0.05f } ?: room.activeSpeaker
        if (speaker !== room.activeSpeaker) {
            room.activeSpeaker = speaker
            room.calls.forEach { it.event("active-speaker-changed", "participant" to speaker?.participant(it)) }
        }
    }
}
