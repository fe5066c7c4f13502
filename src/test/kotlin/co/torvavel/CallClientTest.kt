package co.torvavel

import android.Manifest
import android.app.Application
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import co.torvavel.model.CallJoinData
import co.torvavel.model.CallState
import co.torvavel.model.MediaState
import co.torvavel.model.MeetingToken
import co.torvavel.model.Participant
import co.torvavel.model.ParticipantId
import co.torvavel.model.ParticipantLeftReason
import co.torvavel.model.Recipient
import co.torvavel.model.RemoteInputsEnabledUpdate
import co.torvavel.model.RemoteParticipantUpdate
import co.torvavel.model.RequestListener
import co.torvavel.model.RequestResult
import co.torvavel.model.RequestResultWithData
import co.torvavel.model.customtrack.AudioFrameFormat
import co.torvavel.model.customtrack.CustomAudioFrameConsumer
import co.torvavel.model.customtrack.CustomAudioSource
import co.torvavel.model.customtrack.CustomTrackName
import co.torvavel.model.customtrack.CustomVideoSourceSurface
import co.torvavel.model.ice_config.IceConfig
import co.torvavel.model.ice_config.IceServers
import co.torvavel.model.livestream.LiveStreamEndpoints
import co.torvavel.model.livestream.LiveStreamStatus
import co.torvavel.model.recording.RecordingStatus
import co.torvavel.model.streaming.StreamId
import co.torvavel.model.streaming.StreamingLayout
import co.torvavel.model.streaming.StreamingUpdateSettings
import co.torvavel.model.transcription.StartTranscriptionProperties
import co.torvavel.model.transcription.TranscriptionStatus
import co.torvavel.settings.CameraInputSettingsUpdate
import co.torvavel.settings.CustomVideoTrackPublishingSettingsUpdate
import co.torvavel.settings.Enable
import co.torvavel.settings.FacingMode
import co.torvavel.settings.FacingModeUpdate
import co.torvavel.settings.InputSettingsUpdate
import co.torvavel.settings.PublishingSettingsUpdate
import co.torvavel.settings.VideoMediaTrackSettingsUpdate
import co.torvavel.settings.subscription.MediaSubscriptionSettingsUpdate
import co.torvavel.settings.subscription.SubscriptionProfile
import co.torvavel.settings.subscription.SubscriptionState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics

/** Runs what the clients posted to the main thread, as the device's looper would. */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun newClient() = CallClient(ApplicationProvider.getApplicationContext())

/** Joins a room of the stand-in core; with a token the client owns the room. */
fun CallClient.joinRoom(room: String, token: String? = null): RequestResultWithData<CallJoinData> {
    var result: RequestResultWithData<CallJoinData>? = null
    join("https://calls.torvavel.co/$room", token?.let(::MeetingToken), null) { result = it }
    idle()
    return result!!
}

/** Makes a request and returns its result once it came. */
fun request(send: (RequestListener) -> Unit): RequestResult {
    var result: RequestResult? = null
    send { result = it }
    idle()
    return result!!
}

val CallClient.localId: ParticipantId get() = participants().local.id

@RunWith(RobolectricTestRunner::class)
class CallClientTest {
    @Test
    fun joinSeeOthersAndLeave() {
        val client = newClient()
        val seen = mutableListOf<String>()
        val listener = object : CallClientListener {
            override fun onCallStateUpdated(state: CallState) { seen += "$state" }
            override fun onParticipantJoined(participant: Participant) { seen += "joined local=${participant.info.isLocal}" }
            override fun onParticipantLeft(participant: Participant, reason: ParticipantLeftReason) { seen += "left $reason" }
        }
        // A listener that takes itself away while called leaves the others their call.
        client.addListener(object : CallClientListener {
            override fun onCallStateUpdated(state: CallState) { client.removeListener(this) }
        })
        client.addListener(listener)
        assertEquals(CallState.initialized, client.callState())
        val joined = client.joinRoom("joining", token = "owner")
        assertEquals("joining", joined.success!!.callConfig.roomName)
        assertEquals(listOf("joining", "joined", "joined local=true"), seen)
        assertEquals(CallState.joined, client.callState())
        assertTrue(client.callConfiguration()!!.isOwner && client.participants().local.info.isLocal)

        val other = newClient()
        other.joinRoom("joining")
        assertEquals("joined local=false", seen.last())
        assertEquals(2, client.participants().all.size)
        assertEquals(2, client.participantCounts().present)
        other.leave()
        idle()
        assertEquals("left leftCall", seen.last())
        assertEquals(1, client.participantCounts().present)

        client.removeListener(listener)
        client.leave()
        idle()
        assertEquals(CallState.left, client.callState())
        assertEquals("left leftCall", seen.last())
        client.release()
        other.release()
    }

    @Test
    fun joinErrors() {
        val client = newClient()
        var result: RequestResultWithData<CallJoinData>? = null
        client.join("ftp://calls.torvavel.co/x", null, null) { result = it }
        idle()
        assertTrue(result!!.error!!.msg, result!!.isError)
        assertEquals(CallState.initialized, client.callState())
        assertFalse(client.joinRoom("twice").isError)
        assertEquals("Already in a call", client.joinRoom("twice").error!!.msg)
        client.release()
        assertTrue(runCatching { client.leave() }.exceptionOrNull() is IllegalStateException)
    }

    @Test
    fun inputsAndDevices() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        for ((id, facing) in listOf("0" to CameraCharacteristics.LENS_FACING_FRONT, "1" to CameraCharacteristics.LENS_FACING_BACK)) {
            val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
            shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing)
            shadowOf(app.getSystemService(CameraManager::class.java)).addCamera(id, characteristics)
        }
        val client = newClient()
        client.joinRoom("inputs")
        // The microphone's audio source is kept as the shared one, to be used again and released.
        assertNotNull(CallClient.audioSource)
        assertTrue(client.inputs().camera.isEnabled)
        assertFalse(request { client.setInputsEnabled(camera = false, microphone = false, listener = it) }.isError)
        assertFalse(client.inputs().camera.isEnabled || client.inputs().microphone.isEnabled)
        assertEquals(MediaState.off, client.participants().local.media!!.camera.state)

        client.updateInputs(InputSettingsUpdate(camera = CameraInputSettingsUpdate(
            isEnabled = Enable(), settings = VideoMediaTrackSettingsUpdate(facingMode = FacingModeUpdate.environment))))
        client.setCameraTorch(true)
        client.setCameraZoom(2.0)
        // The camera starts on its capture thread; its settings come once it has.
        val end = System.currentTimeMillis() + 5_000
        do { Thread.sleep(20); idle() } while (!client.inputs().camera.settings.torch && System.currentTimeMillis() < end)
        val camera = client.inputs().camera
        assertTrue(camera.isEnabled && camera.settings.torch)
        assertEquals(FacingMode.environment, camera.settings.facingMode)
        assertEquals(2.0, camera.settings.zoom, 0.0)
        assertNotNull(client.participants().local.media!!.camera.track)

        assertNotNull(CallClient.cameraVideoCapturer)
        assertEquals(listOf("Front camera 0", "Back camera 1"), client.availableDevices().camera.map { it.label })
        assertEquals(listOf("SPEAKERPHONE", "EARPIECE"), client.availableDevices().audio.map { it.deviceId })
        assertFalse(request { client.setAudioDevice("SPEAKERPHONE", it) }.isError)
        assertEquals("SPEAKERPHONE", client.audioDevice())
        assertEquals("SPEAKERPHONE", client.inputs().microphone.settings.deviceId)
        assertTrue(request { client.setAudioDevice("NO SUCH DEVICE", it) }.isError)
        assertEquals("SPEAKERPHONE", client.inputs().microphone.settings.deviceId)
        client.release()
    }

    @Test
    fun publishingAndCustomTracks() {
        val owner = newClient()
        val viewer = newClient()
        owner.joinRoom("publishing")
        viewer.joinRoom("publishing")
        owner.setIsPublishing(camera = false)
        idle()
        assertFalse(owner.publishing().camera.isPublishing)
        assertEquals(MediaState.off, viewer.participants().all.getValue(owner.localId).media!!.camera.state)

        val name = CustomTrackName("slides")
        assertFalse(request { owner.addCustomVideoTrack(name, CustomVideoSourceSurface(640, 480), it) }.isError)
        assertTrue(owner.inputs().customVideo.getValue(name).isEnabled)
        assertEquals(MediaState.off, viewer.participants().all.getValue(owner.localId).media!!.customVideo.getValue(name).state)
        owner.updatePublishing(PublishingSettingsUpdate(customVideo = mapOf(name to CustomVideoTrackPublishingSettingsUpdate(Enable()))))
        idle()
        assertEquals(MediaState.playable, viewer.participants().all.getValue(owner.localId).media!!.customVideo.getValue(name).state)
        assertFalse(request { owner.updateCustomVideoTrack(name, CustomVideoSourceSurface(320, 240), it) }.isError)
        assertFalse(request { owner.removeCustomVideoTrack(name, it) }.isError)
        assertTrue(owner.inputs().customVideo.isEmpty())
        assertTrue(request { owner.removeCustomVideoTrack(name, it) }.isError)

        // Audio written to a custom audio track makes its sender the active speaker.
        val voice = object : CustomAudioSource() {
            var consumer: CustomAudioFrameConsumer? = null
            override fun attachFrameConsumer(consumer: CustomAudioFrameConsumer) { this.consumer = consumer }
            override fun detachFrameConsumer() { consumer = null }
        }
        assertFalse(request { owner.addCustomAudioTrack(CustomTrackName("voice"), voice, it) }.isError)
        voice.consumer!!.sendFrame(AudioFrameFormat(16, 48000, 1), ShortArray(480) { 16000 }, 0, 480)
        idle()
        assertEquals(owner.localId, viewer.activeSpeaker()?.id)
        assertFalse(request { owner.removeCustomAudioTrack(CustomTrackName("voice"), it) }.isError)
        assertNull(voice.consumer)
        // Releasing the client releases the custom audio tracks it still has.
        assertFalse(request { owner.addCustomAudioTrack(CustomTrackName("voice"), voice, it) }.isError)
        owner.release()
        assertNull(voice.consumer)
        viewer.release()
    }

    @Test
    fun subscriptionsPermissionsAndEject() {
        val owner = newClient()
        val guest = newClient()
        owner.joinRoom("subscriptions", token = "owner")
        guest.joinRoom("subscriptions")
        val guestId = guest.localId
        owner.setSubscriptionState(guestId, camera = SubscriptionState.unsubscribed)
        idle()
        assertEquals(SubscriptionState.unsubscribed, owner.subscriptions().getValue(guestId).media.camera.subscriptionState)
        val seenGuest = owner.participants().all.getValue(guestId).media!!
        assertEquals(MediaState.receivable, seenGuest.camera.state)
        assertNull(seenGuest.camera.track)
        assertNotNull(seenGuest.microphone.track)

        owner.updateSubscriptionProfiles(mapOf(SubscriptionProfile("base") to
            MediaSubscriptionSettingsUpdate.Builder().withMicrophone(SubscriptionState.staged).build()))
        owner.setSubscriptionProfile(guestId, SubscriptionProfile("base"))
        idle()
        assertEquals(SubscriptionState.staged, owner.subscriptionProfiles().getValue(SubscriptionProfile("base")).microphone.subscriptionState)
        assertEquals(SubscriptionState.staged, owner.subscriptions().getValue(guestId).media.microphone.subscriptionState)

        assertTrue(request { guest.ejectRemoteParticipants(listOf(owner.localId), it) }.isError)
        val update = RemoteParticipantUpdate.Builder().withInputsEnabled(RemoteInputsEnabledUpdate(camera = false)).build()
        assertFalse(request { owner.updateRemoteParticipants(mapOf(guestId to update), it) }.isError)
        assertFalse(guest.inputs().camera.isEnabled)
        assertFalse(request { owner.ejectRemoteParticipants(listOf(guestId), it) }.isError)
        assertEquals(CallState.left, guest.callState())
        assertEquals(1, owner.participants().all.size)
        owner.release()
        guest.release()
    }

    @Test
    fun recordingLiveStreamAndTranscription() {
        val client = newClient()
        val seen = mutableListOf<String>()
        client.addListener(object : CallClientListener {
            override fun onRecordingStarted(status: RecordingStatus) { seen += "recording ${status.streamId}" }
            override fun onRecordingStopped(streamId: StreamId) { seen += "recording stopped $streamId" }
            override fun onLiveStreamStarted(status: LiveStreamStatus) { seen += "live ${status.streamId}" }
            override fun onLiveStreamStopped(streamId: StreamId) { seen += "live stopped $streamId" }
            override fun onTranscriptionStarted(status: TranscriptionStatus) { seen += "transcription ${status.language}" }
            override fun onTranscriptionStopped(updatedBy: ParticipantId?, stoppedByError: Boolean) { seen += "transcription stopped" }
        })
        var recording: StreamId? = null
        client.startRecording { recording = it.success }
        idle()
        assertNull("not in a call", recording)
        client.joinRoom("recording")
        client.startRecording { recording = it.success }
        idle()
        val layout = StreamingUpdateSettings(StreamingLayout.ActiveParticipant)
        assertFalse(request { client.updateRecording(layout, recording, it) }.isError)
        assertFalse(request { client.stopRecording(recording, it) }.isError)
        assertTrue(request { client.stopRecording(recording, it) }.isError)

        var live: StreamId? = null
        client.startLiveStream(LiveStreamEndpoints.Preconfigured(listOf("youtube"))) { live = it.success }
        idle()
        val more = LiveStreamEndpoints.Preconfigured(listOf("twitch"))
        assertFalse(request { client.addLiveStreamingEndpoints(more, live, it) }.isError)
        assertFalse(request { client.removeLiveStreamingEndpoints(more, live, it) }.isError)
        assertFalse(request { client.updateLiveStream(layout, live, it) }.isError)
        client.stopLiveStream(live)
        assertFalse(request { client.startTranscription(StartTranscriptionProperties(language = "en"), it) }.isError)
        assertTrue(request { client.startTranscription(StartTranscriptionProperties(), it) }.isError)
        client.stopTranscription()
        idle()
        assertEquals(
            listOf("recording $recording", "recording stopped $recording", "live $live", "live stopped $live",
                "transcription en", "transcription stopped"),
            seen,
        )
        client.release()
    }

    @Test
    fun messagesNamesLevelsAndConfig() {
        val sender = newClient()
        val receiver = newClient()
        val messages = mutableListOf<String>()
        val levels = mutableListOf<Float>()
        receiver.addListener(object : CallClientListener {
            override fun onAppMessage(msgData: String, from: ParticipantId) { messages += "$msgData from ${from == sender.localId}" }
            override fun onRemoteParticipantsAudioLevel(participantsAudioLevel: Map<ParticipantId, Float>) {
                levels += participantsAudioLevel.values
            }
        })
        sender.joinRoom("messages")
        receiver.joinRoom("messages")
        assertTrue(request { sender.sendAppMessage("not json", Recipient.All, it) }.isError)
        sender.sendAppMessage("""{"hand":"up"}""", Recipient.Participant(receiver.localId))
        sender.setUserName("Asha")
        idle()
        assertEquals(listOf("""{"hand":"up"} from true"""), messages)
        assertEquals("Asha", receiver.participants().all.getValue(sender.localId).info.userName)

        receiver.startRemoteParticipantsAudioLevelObserver(50)
        Thread.sleep(300)
        idle()
        receiver.stopRemoteParticipantsAudioLevelObserver()
        assertTrue(levels.isNotEmpty() && levels.all { it == 0f })
        assertEquals(mapOf(sender.localId to 0f), receiver.remoteParticipantsAudioLevel())
        assertEquals(100, sender.getNetworkStats()!!.quality)

        assertFalse(request { sender.setIceConfig(IceConfig(iceServers = listOf(IceServers(listOf("stun:stun.torvavel.co")))), it) }.isError)
        assertFalse(request { sender.setProxyUrl("https://proxy.torvavel.co", it) }.isError)
        var config: String? = null
        sender.callConfigFor("https://calls.torvavel.co/other") { config = it.success?.roomName }
        idle()
        assertEquals("other", config)

        // The core has read the ignored network devices when the call joined; they are fixed from then on.
        assertTrue(runCatching { CallClient.GlobalConfig.setIgnoredNetworkDevices(listOf("tun0")) }.isFailure)
        WrappingSdk.set("field-app", "2.1")
        assertEquals("field-app" to "2.1", CallClient.getLibraryName() to CallClient.getDailyAndroidVersion())
        sender.release()
        receiver.release()
    }
}
