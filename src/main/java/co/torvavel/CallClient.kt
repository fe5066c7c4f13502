package co.torvavel

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import co.torvavel.callclient.CustomAudioTrackHolder
import co.torvavel.callclient.CustomVideoTrackHolder
import co.torvavel.context.CallClientSharedContext
import co.torvavel.event.DailyEventBase
import co.torvavel.event.DailyEventVisitor
import co.torvavel.exception.InvalidThreadException
import co.torvavel.internal.camera.BanubaVideoProcessor
import co.torvavel.internal.camera.CameraEnumerator
import co.torvavel.internal.camera.CameraVideoCapturer
import co.torvavel.model.AvailableDevices
import co.torvavel.model.CallConfiguration
import co.torvavel.model.CallJoinData
import co.torvavel.model.CallState
import co.torvavel.model.MeetingToken
import co.torvavel.model.NetworkConnectionStatusUpdate
import co.torvavel.model.NetworkStats
import co.torvavel.model.Participant
import co.torvavel.model.ParticipantCounts
import co.torvavel.model.ParticipantId
import co.torvavel.model.ParticipantLeftReason
import co.torvavel.model.ParticipantPermissionsUpdate
import co.torvavel.model.Participants
import co.torvavel.model.Recipient
import co.torvavel.model.RemoteParticipantUpdate
import co.torvavel.model.RequestError
import co.torvavel.model.RequestId
import co.torvavel.model.RequestListener
import co.torvavel.model.RequestListenerWithData
import co.torvavel.model.RequestResultWithData
import co.torvavel.model.TrackSubscriptionStateUpdate
import co.torvavel.model.VideoConstraints
import co.torvavel.model.customtrack.CustomAudioSource
import co.torvavel.model.customtrack.CustomTrackName
import co.torvavel.model.customtrack.CustomVideoSource
import co.torvavel.model.customtrack.CustomVideoSourceSurface
import co.torvavel.model.ice_config.IceConfig
import co.torvavel.model.livestream.LiveStreamEndpoints
import co.torvavel.model.livestream.LiveStreamStatus
import co.torvavel.model.livestream.StartLiveStreamProperties
import co.torvavel.model.recording.RecordingStatus
import co.torvavel.model.recording.StartRecordingProperties
import co.torvavel.model.streaming.StreamId
import co.torvavel.model.streaming.StreamingSettings
import co.torvavel.model.streaming.StreamingStartMode
import co.torvavel.model.streaming.StreamingUpdateSettings
import co.torvavel.model.transcription.StartTranscriptionProperties
import co.torvavel.model.transcription.TranscriptionMessageData
import co.torvavel.model.transcription.TranscriptionStatus
import co.torvavel.settings.AudioMediaTrackSettingsUpdate
import co.torvavel.settings.CameraInputSettingsUpdate
import co.torvavel.settings.ClientSettingsUpdate
import co.torvavel.settings.CustomVideoTrackPublishingSettingsUpdate
import co.torvavel.settings.Device
import co.torvavel.settings.Disable
import co.torvavel.settings.Enable
import co.torvavel.settings.InputSettings
import co.torvavel.settings.InputSettingsUpdate
import co.torvavel.settings.MicrophoneInputSettingsUpdate
import co.torvavel.settings.PublishingSettings
import co.torvavel.settings.PublishingSettingsUpdate
import co.torvavel.settings.ScreenVideoInputSettingsUpdate
import co.torvavel.settings.Torch
import co.torvavel.settings.Update
import co.torvavel.settings.VideoMediaTrackSettingsUpdate
import co.torvavel.settings.VideoProcessor
import co.torvavel.settings.ZoomRatio
import co.torvavel.settings.subscription.MediaSubscriptionSettings
import co.torvavel.settings.subscription.MediaSubscriptionSettingsUpdate
import co.torvavel.settings.subscription.SubscriptionProfile
import co.torvavel.settings.subscription.SubscriptionSettings
import co.torvavel.settings.subscription.SubscriptionSettingsUpdate
import co.torvavel.settings.subscription.SubscriptionState
import co.torvavel.settings.subscription.SubscriptionStateUpdate
import co.torvavel.util.CallClientGetterState
import co.torvavel.util.CallClientRequestGenericCallbackWithDataManager
import co.torvavel.util.EglUtils
import co.torvavel.util.LockedData
import co.torvavel.util.ScreenVideoCapturer
import co.torvavel.util.UpdateSerializer
import co.torvavel.util.subscriptionProfileSettingsUpdatesByProfileSerializer
import co.torvavel.util.subscriptionSettingsUpdatesByIdSerializer
import co.torvavel.util.toParticipants
import co.torvavel.webrtc.AudioSource
import co.torvavel.webrtc.DefaultVideoEncoderFactory
import co.torvavel.webrtc.PeerConnectionFactory
import co.torvavel.webrtc.SoftwareVideoEncoderFactory
import co.torvavel.webrtc.SurfaceTextureHelper
import co.torvavel.webrtc.VideoCodecInfo
import co.torvavel.webrtc.VideoDecoderFactory
import co.torvavel.webrtc.VideoEncoder
import co.torvavel.webrtc.VideoEncoderFactory
import co.torvavel.webrtc.VideoSource
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

class CallClient constructor(
    appContext: Context,
    lifecycle: Lifecycle? = null,
    handler: Handler? = null
) {
    private var released = false

    /**
     * Unknown keys are ignored so extra fields in native JSON don't fail decoding; explicitNulls
     * writes null properties out explicitly.
     */
    private val json: Json = Json {
        ignoreUnknownKeys = true
        explicitNulls = true
    }

    /**
     * Defaults to the main looper. The constructor and every thread-checked method must run on
     * this handler's thread.
     */
    private val handler: Handler = handler ?: Handler(Looper.getMainLooper())

    /**
     * Holders are owned here until they are removed, replaced by an update, or released in
     * release().
     */
    private val customVideoTracks = hashMapOf<CustomTrackName, CustomVideoTrackHolder>()

    private val customAudioTracks = hashMapOf<CustomTrackName, CustomAudioTrackHolder>()

    private val requestCallbackManager = CallClientRequestGenericCallbackWithDataManager()
    /**
     * These callbacks can arrive on any thread. Each one posts to the handler and rechecks
     * nativeHandle there, so work queued before release() is skipped afterwards.
     */
    private val sharedContextClient = object : CallClientSharedContext.Client {
        override fun onCameraDisconnected() {
            this@CallClient.handler.post {
                if (nativeHandle != null) {
                    setInputsEnabled(camera = false)
                }
            }
        }

        override fun onCameraInitError(message: String) {
            this@CallClient.handler.post {
                if (nativeHandle != null) {
                    setInputsEnabled(camera = false)
                    invokeCallbackOnListeners(this@CallClient) { listener: CallClientListener ->
                        listener.onError(
                            message
                        )
                    }
                }
            }
        }

        // The default audio route is reconfigured only while joining or joined. The native device
        // refresh runs whenever the client is not yet released.
        override fun onDevicesChanged() {
            this@CallClient.handler.post {
                val state = callState()
                if (state == CallState.joined || state == CallState.joining) {
                    CallClientSharedContext.audioManager?.configureDefaultAudioRoute()
                }
                nativeHandle?.let { nativeTriggerOnDeviceChange(it) }
            }
        }

        override fun onScreenShareError(message: String) {
            this@CallClient.handler.post {
                if (nativeHandle != null) {
                    invokeCallbackOnListeners(this@CallClient) { listener: CallClientListener ->
                        listener.onError(
                            message
                        )
                    }
                }
            }
        }

        // Screen sharing ended outside this client, so the screen video input is disabled to keep
        // the native input state in step.
        override fun onScreenShareStopped() {
            this@CallClient.handler.post {
                if (nativeHandle != null) {
                    updateInputs(
                        InputSettingsUpdate(
                            screenVideo = ScreenVideoInputSettingsUpdate(Disable())
                        )
                    )
                }
            }
        }
    }

    /**
     * Mutated only on the handler thread, through checkThread in add and remove, and iterated on
     * that same thread.
     */
    private val listeners = mutableListOf<CallClientListener>()

    // Null once the client has been released.
    private var nativeHandle: Long?
    private val lockedState: LockedData<CallClientGetterState>
    private val eventVisitor: DailyEventVisitor

    val beta: Beta = Beta()

    /**
     * The client is bound to the handler's thread from construction. When a lifecycle is given,
     * its destroy event releases the client.
     */
    init {
        // The client must be created on the thread of its handler.
        checkThread()
        // Clean up resources on destroy
        lifecycle?.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                Log.d(TAG, "CallClient onDestroy has been invoked")
                release()
            }
        })
        val applicationContext = appContext.applicationContext

        // The peer connection factory is initialized before any native client is created.
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(applicationContext).createInitializationOptions()
        )

        CallClientSharedContext.initCallClientSharedContext(
            sharedContextClient,
            appContext,
            true
        )

        // Stored in the companion, so the most recently constructed client sets it for all
        // instances.
        applicationContextRef = WeakReference(applicationContext)

        // Zero from native creation means failure. It maps to null, and the !! below then throws
        // NullPointerException, so the constructor fails instead of keeping a zero handle.
        val newNativeHandle = new_()
        val createdHandle: Long? = if (newNativeHandle != 0L) newNativeHandle else null
        // The delegate is registered before nativeHandle is published. Events it produces are
        // posted to the handler and run only after init completes.
        nativeSetDelegate(createdHandle!!, this)
        nativeHandle = createdHandle
        // Cached call state that getters read from any thread; every access is synchronized on
        // this object.
        lockedState = LockedData(CallClientGetterState(this))
        // Each event updates the cached state under the lock before notifying listeners, so
        // getters called from a listener already see the new value.
        eventVisitor = object : DailyEventVisitor {
            override fun onActiveSpeakerChanged(participant: Participant?) {
                synchronized(lockedState) {
                    lockedState.value.onActiveSpeakerChanged(participant)
                }
                invokeCallbackOnListeners(this@CallClient) { listener: CallClientListener ->
                    listener.onActiveSpeakerChanged(
                        participant
                    )
                }
            }

            // A sender of "api" is reported through onAppMessageFromRestApi. Any other sender must
            // be a UUID string, or UUID.fromString throws IllegalArgumentException on the handler
            // thread. A null msgData is encoded as the JSON text null.
            override fun onAppMessage(msgData: JsonElement?, from: String) {
                val msgDataJsonString = json.encodeToString(msgData)

                if (from == "api") {
                    invokeCallbackOnListeners(this@CallClient) { listener: CallClientListener ->
                        listener.onAppMessageFromRestApi(
                            msgDataJsonString
                        )
                    }
                } else {
                    val recipientParticipantId = ParticipantId(UUID.fromString(from))
                    invokeCallbackOnListeners(this@CallClient) { listener: CallClientListener ->
                        listener.onAppMessage(
                            msgDataJsonString, recipientParticipantId
                        )
                    }
                }
            }

            override fun onAvailableDevicesUpdated(availableDevices: AvailableDevices) {
                synchronized(lockedState) {
                    lockedState.value.onAvailableDevicesUpdated(availableDevices)
                }
                invokeCallbackOnListeners(this@CallClient) { listener: CallClientListener ->
                    listener.onAvailableDevicesUpdated(
                        availableDevices
                    )
                }
            }

            override fun onCallStateUpdated(
                state: CallState,
                callConfiguration: CallConfiguration?
            ) {
                synchronized(lockedState) {
                    lockedState.value.onCallStateUpdated(state, callConfiguration)
                }
                invokeCallbackOnListeners(this@CallClient) { listener: CallClientListener ->
                    listener.onCallStateUpdated(
                        state
                    )
                }
            }

            override fun onError(message: String) {
                invokeCallbackOnListeners(this@CallClient) { listener: CallClientListener ->
                    listener.onError(
                        message
                    )
                }
            }

            // The old screen-video flag has to be read before onInputsUpdated replaces the cached
            // inputs. Capture is stopped only on an enabled-to-disabled transition, not on every
            // update that has screen video off.
            override fun onInputsUpdated(inputSettings: InputSettings) {
                synchronized(lockedState) {
                    val oldState = lockedState.value
                    val oldInputs = oldState.inputs
                    val oldScreenVideo = oldInputs.screenVideo

                    // Stop the screen capture once screen video gets disabled.
                    if (oldScreenVideo.isEnabled && !inputSettings.screenVideo.isEnabled) {
                        CallClientMediaManager.disposeScreenCapture()
                    }

                    oldState.onInputsUpdated(inputSettings)
                }
                invokeCallbackOnListeners(this@CallClient) { listener: CallClientListener ->
                    listener.onInputsUpdated(
                        inputSettings
                    )
                }
            }

            override fun onLiveStreamError(streamId: StreamId, error: String) {
                invokeCallbackOnListeners(this@CallClient) { listener: CallClientListener ->
                    listener.onLiveStreamError(
                        streamId,
                        error
                    )
                }
            }

            override fun onLiveStreamStarted(status: LiveStreamStatus) {
                invokeCallbackOnListeners(this@CallClient) { listener: CallClientListener ->
                    listener.onLiveStreamStarted(
                        status
                    )
                }
            }

            override fun onLiveStreamStopped(streamId: StreamId) {
                invokeCallbackOnListeners(this@CallClient) { listener: CallClientListener ->
                    listener.onLiveStreamStopped(
                        streamId
                    )
                }
            }

            override fun onLiveStreamWarning(streamId: StreamId, msg: String) {
                invokeCallbackOnListeners(this@CallClient) { listener: CallClientListener ->
                    listener.onLiveStreamWarning(
                        streamId,
                        msg
                    )
                }
            }

            override fun onLocalAudioLevel(audioLevel: Float) {
                synchronized(lockedState) {
                    lockedState.value.onLocalAudioLevel(audioLevel)
                }
                invokeCallbackOnListeners(this@CallClient) { listener: CallClientListener ->
                    listener.onLocalAudioLevel(
                        audioLevel
                    )
                }
            }

            override fun onNetworkConnectionStatusUpdated(status: NetworkConnectionStatusUpdate) {
                invokeCallbackOnListeners(this@CallClient) { listener: CallClientListener ->
                    listener.onNetworkConnectionStatusUpdated(
                        status
                    )
                }
            }

            override fun onNetworkStatsUpdated(newNetworkStats: NetworkStats) {
                synchronized(lockedState) {
                    lockedState.value.onNetworkStatsUpdated(newNetworkStats)
                }
                invokeCallbackOnListeners(this@CallClient) { listener: CallClientListener ->
                    listener.onNetworkStatsUpdated(
                        newNetworkStats
                    )
                }
            }

            override fun onParticipantCountsUpdated(newParticipantCounts: ParticipantCounts) {
                synchronized(lockedState) {
                    lockedState.value.onParticipantCountsUpdated(newParticipantCounts)
                }
                invokeCallbackOnListeners(this@CallClient) { listener: CallClientListener ->
                    listener.onParticipantCountsUpdated(
                        newParticipantCounts
                    )
                }
            }

            override fun onParticipantJoined(participant: Participant) {
                synchronized(lockedState) {
                    lockedState.value.onParticipantJoined(participant)
                }
                invokeCallbackOnListeners(this@CallClient) { listener: CallClientListener ->
                    listener.onParticipantJoined(
                        participant
                    )
                }
            }

            override fun onParticipantLeft(
                participant: Participant,
                reason: ParticipantLeftReason
            ) {
                synchronized(lockedState) {
                    lockedState.value.onParticipantLeft(participant)
                }
                invokeCallbackOnListeners(this@CallClient) { listener: CallClientListener ->
                    listener.onParticipantLeft(
                        participant, reason
                    )
                }
            }

            override fun onParticipantUpdated(participant: Participant) {
                synchronized(lockedState) {
                    lockedState.value.onParticipantUpdated(participant)
                }
                invokeCallbackOnListeners(this@CallClient) { listener: CallClientListener ->
                    listener.onParticipantUpdated(
                        participant
                    )
                }
            }

            override fun onPublishingUpdated(publishingSettings: PublishingSettings) {
                synchronized(lockedState) {
                    lockedState.value.onPublishingUpdated(publishingSettings)
                }
                invokeCallbackOnListeners(this@CallClient) { listener: CallClientListener ->
                    listener.onPublishingUpdated(
                        publishingSettings
                    )
                }
            }

            override fun onRecordingError(streamId: StreamId, error: String) {
                invokeCallbackOnListeners(this@CallClient) { listener: CallClientListener ->
                    listener.onRecordingError(
                        streamId,
                        error
                    )
                }
            }

            override fun onRecordingStarted(status: RecordingStatus) {
                invokeCallbackOnListeners(this@CallClient) { listener: CallClientListener ->
                    listener.onRecordingStarted(
                        status
                    )
                }
            }

            override fun onRecordingStopped(streamId: StreamId) {
                invokeCallbackOnListeners(this@CallClient) { listener: CallClientListener ->
                    listener.onRecordingStopped(
                        streamId
                    )
                }
            }

            // The cache and every listener get the same unmodifiable view, so none of them can
            // change the map through it.
            override fun onRemoteParticipantsAudioLevel(participantsAudioLevel: Map<ParticipantId, Float>) {
                val immutableAudioLevels = Collections.unmodifiableMap(participantsAudioLevel)
                synchronized(lockedState) {
                    lockedState.value.onRemoteParticipantsAudioLevel(immutableAudioLevels)
                }
                invokeCallbackOnListeners(this@CallClient) { listener: CallClientListener ->
                    listener.onRemoteParticipantsAudioLevel(
                        immutableAudioLevels
                    )
                }
            }

            // Posted again, so the request callback runs on the handler thread after the current
            // event has finished dispatching.
            override fun onRequestCompleted(
                requestId: RequestId,
                requestError: RequestError?,
                requestSuccess: JsonElement?
            ) {
                this@CallClient.handler.post {
                    requestCallbackManager.onCallbackReceived(
                        requestId,
                        RequestResultWithData(requestError, requestSuccess)
                    )
                }
            }

            override fun onSubscriptionProfilesUpdated(subscriptionProfileSettings: Map<SubscriptionProfile, MediaSubscriptionSettings>) {
                synchronized(lockedState) {
                    lockedState.value.onSubscriptionProfilesUpdated(subscriptionProfileSettings)
                }
                invokeCallbackOnListeners(this@CallClient) { listener: CallClientListener ->
                    listener.onSubscriptionProfilesUpdated(
                        subscriptionProfileSettings
                    )
                }
            }

            override fun onSubscriptionsUpdated(subscriptionSettings: Map<ParticipantId, SubscriptionSettings>) {
                synchronized(lockedState) {
                    lockedState.value.onSubscriptionsUpdated(subscriptionSettings)
                }
                invokeCallbackOnListeners(this@CallClient) { listener: CallClientListener ->
                    listener.onSubscriptionsUpdated(
                        subscriptionSettings
                    )
                }
            }

            override fun onTranscriptionError(message: String) {
                invokeCallbackOnListeners(this@CallClient) { listener: CallClientListener ->
                    listener.onTranscriptionError(
                        message
                    )
                }
            }

            override fun onTranscriptionMessage(message: TranscriptionMessageData) {
                invokeCallbackOnListeners(this@CallClient) { listener: CallClientListener ->
                    listener.onTranscriptionMessage(
                        message
                    )
                }
            }

            override fun onTranscriptionStarted(status: TranscriptionStatus) {
                invokeCallbackOnListeners(this@CallClient) { listener: CallClientListener ->
                    listener.onTranscriptionStarted(
                        status
                    )
                }
            }

            override fun onTranscriptionStopped(updatedBy: ParticipantId?, stoppedByError: Boolean) {
                invokeCallbackOnListeners(this@CallClient) { listener: CallClientListener ->
                    listener.onTranscriptionStopped(
                        updatedBy,
                        stoppedByError
                    )
                }
            }
        }
    }

    /**
     * Getters read the cached state under the lock and never call into native code, so any thread
     * may use them.
     */
    fun activeSpeaker(): Participant? =
        synchronized(lockedState) { lockedState.value.activeSpeaker }

    fun availableDevices(): AvailableDevices =
        synchronized(lockedState) { lockedState.value.availableDevices }

    fun callConfiguration(): CallConfiguration? =
        synchronized(lockedState) { lockedState.value.callConfiguration }

    fun callState(): CallState =
        synchronized(lockedState) { lockedState.value.callState }

    fun getNetworkStats(): NetworkStats? =
        synchronized(lockedState) { lockedState.value.networkStats }

    fun inputs(): InputSettings =
        synchronized(lockedState) { lockedState.value.inputs }

    fun localAudioLevel(): Float =
        synchronized(lockedState) { lockedState.value.localAudioLevel }

    fun participantCounts(): ParticipantCounts =
        synchronized(lockedState) { lockedState.value.participantCounts }

    fun participants(): Participants =
        synchronized(lockedState) { lockedState.value.participants() }

    fun publishing(): PublishingSettings =
        synchronized(lockedState) { lockedState.value.publishing }

    fun remoteParticipantsAudioLevel(): Map<ParticipantId, Float> =
        synchronized(lockedState) { lockedState.value.participantsAudioLevel }

    fun subscriptionProfiles(): Map<SubscriptionProfile, MediaSubscriptionSettings> =
        synchronized(lockedState) { lockedState.value.subscriptionProfiles }

    fun subscriptions(): Map<ParticipantId, SubscriptionSettings> =
        synchronized(lockedState) { lockedState.value.subscriptions }

    /**
     * Add a custom audio track.
     *
     * @param name the name of the audio track
     * @param source the source of the audio track to publish
     * @param listener called with the result of adding the track
     */
    fun addCustomAudioTrack(
        name: CustomTrackName,
        source: CustomAudioSource,
        listener: RequestListener
    ) {
        runOnUserThread {
            val trackId = UUID.randomUUID()
            Log.i(TAG, "Creating custom audio track $name with track ID $trackId")
            val trackHolder = CustomAudioTrackHolder(trackId, source)
            val customAudioTrackPtr = CallClientSharedContext.getCustomAudioTrackPtr(trackHolder.audioSource)
            // The map is updated before the caller's listener is invoked, so the callback already
            // sees the track registered. A failed request releases the holder built for it.
            requestCallbackManager.makeRequest(RequestListener { result ->
                if (result.isError) {
                    trackHolder.release()
                } else {
                    customAudioTracks[name] = trackHolder
                }
                listener.onRequestResult(result)
            }) { requestId ->
                nativeAddCustomAudioTrack(requireNativeHandle(), requestId.id, name.name, customAudioTrackPtr)
            }
        }
    }

    /**
     * Add a custom video track.
     *
     * @param name the name of the video track
     * @param source the source of the video track to publish
     * @param listener called with the result of adding the track
     */
    fun addCustomVideoTrack(
        name: CustomTrackName,
        source: CustomVideoSource,
        listener: RequestListener
    ) {
        runOnUserThread {
            val trackId = UUID.randomUUID()
            Log.i(TAG, "Creating custom video track $name with track ID $trackId")
            val trackHolder = CustomVideoTrackHolder(trackId, source)
            val customVideoTrackPtr = CallClientSharedContext.getCustomVideoTrackPtr(trackHolder.videoSource)
            // On failure the source is released before its video source is disposed, matching the
            // order used in release().
            requestCallbackManager.makeRequest(RequestListener { result ->
                if (result.isError) {
                    trackHolder.source.internalRelease()
                    trackHolder.videoSource.dispose()
                } else {
                    customVideoTracks[name] = trackHolder
                }
                listener.onRequestResult(result)
            }) { requestId ->
                nativeAddCustomVideoTrack(requireNativeHandle(), requestId.id, name.name, customVideoTrackPtr)
            }
        }
    }

    /**
     * Add a call client listener, unless it has already been added.
     */
    fun addListener(callClientListener: CallClientListener) {
        // Requires the handler thread; adding the same listener twice has no effect.
        checkThread()
        if (!listeners.contains(callClientListener)) {
            listeners.add(callClientListener)
        }
    }

    /**
     * Add predefined live streaming endpoints.
     *
     * @param endpoints the endpoints to add.
     * @param streamId the unique identifier for live streaming session.
     * @param listener will be called with the result of the request.
     */
    fun addLiveStreamingEndpoints(
        endpoints: LiveStreamEndpoints.Preconfigured,
        streamId: StreamId? = null,
        listener: RequestListener? = null
    ) {
        // Encoding and the native call run on the handler thread inside makeRequest.
        runOnUserThread {
            requestCallbackManager.makeRequest(listener) { requestId ->
                val handle = requireNativeHandle()
                val endpointsJson =
                    json.encodeToString(LiveStreamEndpoints.Preconfigured.serializer(), endpoints)
                nativeAddLiveStreamingEndpoints(handle, requestId.id, endpointsJson, streamId?.id?.toString())
            }
        }
    }

    /**
     * Returns the currently selected audio device, if any.
     */
    fun audioDevice(): String? = CallClientSharedContext.audioManager?.getAudioDevice()

    /**
     * Returns a map of available camera, microphones, speakers and the
     * currently selected device.
     */
    internal fun availableDevicesNative(): AvailableDevices {
        // Synchronous native read that requires the handler thread. Malformed JSON makes
        // decodeFromString throw.
        val devicesJson =
            nativeAvailableDevices(requireNativeHandle())
        Log.d(TAG, "CallClient availableDevices: $devicesJson")
        return json.decodeFromString(
            devicesJson
        )
    }

    /**
     * Fetch the call configuration for the given meeting.
     *
     * @param url the URL of the meeting.
     * @param token the meeting token
     * @param listener called with the result of the request
     */
    fun callConfigFor(
        url: String,
        token: MeetingToken? = null,
        listener: RequestListenerWithData<CallConfiguration>
    ) =
        runOnUserThread {
            requestCallbackManager.makeRequest(listener, CallConfiguration.serializer()) { requestId ->
                nativeCallConfigFor(requireNativeHandle(), requestId.id, url, token?.token)
            }
        }

    /**
     * Remove a list of remote participants.
     *
     * @param ids ids of the participants to remove
     * @param listener called with the results of the update requests
     */
    fun ejectRemoteParticipants(
        ids: List<ParticipantId>,
        listener: RequestListener? = null,
    ) =
        runOnUserThread {
            val idsJson = json.encodeToString(ListSerializer(ParticipantId.serializer()), ids)
            requestCallbackManager.makeRequest(listener) { requestId ->
                nativeEjectRemoteParticipants(requireNativeHandle(), requestId.id, idsJson)
            }
        }

    /**
     * Receives events from the native client as JSON.
     */
    @ExperimentalSerializationApi
    fun eventListener(jsonEvent: String) {
        // Called by native code on an arbitrary thread. Decoding happens right away on that
        // thread, and only the visit is posted to the handler. An event that fails to decode,
        // including an unknown type, is logged and dropped, so it never reaches listeners.
        Log.d(TAG, "Received EVENT => $jsonEvent")

        try {
            val event = json.decodeFromString<DailyEventBase>(
                jsonEvent
            )
            // Visits always run on the handler thread. Because the constructor itself runs on that
            // thread, events posted during construction wait until it has returned and
            // eventVisitor is assigned.
            handler.post {
                event.visit(eventVisitor)
            }
        } catch (e: Exception) {
            Log.w(TAG, "Event not implemented, ignoring")
        }
    }

    /**
     * Returns the most recent network stats reported by the native client.
     */
    internal fun getNetworkStatsNative(): NetworkStats? {
        val statsJson =
            nativeGetNetworkStats(requireNativeHandle())
        // A null string from native yields null stats instead of a decode error.
        return if (statsJson == null) null else json.decodeFromString(
            statsJson
        )
    }

    /**
     * Returns the input settings.
     */
    internal fun inputsNative(): InputSettings {
        val inputsJson =
            nativeInputs(requireNativeHandle())
        return json.decodeFromString(inputsJson)
    }

    /**
     * Join a Daily meeting.
     *
     * @param url the url of the meeting
     * @param meetingToken meeting specific token
     * @param clientSettings client settings to apply on join
     * @param listener called with result of join request
     */
    fun join(
        url: String,
        meetingToken: MeetingToken? = null,
        clientSettings: ClientSettingsUpdate? = null,
        listener: RequestListenerWithData<CallJoinData>
    ) =
        runOnUserThread {
            // Resolving the handle first makes a released client throw before any settings are
            // encoded.
            val handle = requireNativeHandle()
            val clientSettingsJson = clientSettings?.let {
                json.encodeToString(ClientSettingsUpdate.serializer(), it).also { settingsJson ->
                    Log.d(TAG, settingsJson)
                }
            }
            requestCallbackManager.makeRequest(listener, CallJoinData.serializer()) { requestId ->
                co.torvavel.join(handle, requestId.id, url, meetingToken?.token, clientSettingsJson)
            }
            // Called as soon as the join request is issued, not when it completes, so the audio
            // manager counts this client as in a call even if the join later fails.
            CallClientSharedContext.audioManager?.clientInActiveCall(this)
        }

    /**
     * Leave the call.
     *
     * @param listener called with result of leave request
     */
    fun leave(listener: RequestListener? = null) = runOnUserThread {
        requestCallbackManager.makeRequest(listener) { requestId ->
            nativeLeave(requireNativeHandle(), requestId.id)
        }
        // Called when the leave request is issued, regardless of its result.
        CallClientSharedContext.audioManager?.clientEndActiveCall(this)
    }

    /**
     * Returns the participants as reported by the native client.
     */
    internal fun participantsNative(): Participants {
        return nativeParticipants(requireNativeHandle()).toParticipants()
    }

    internal fun publishingNative(): PublishingSettings {
        val publishingJson =
            nativePublishing(requireNativeHandle())
        Log.d(TAG, "nativePublishing => $publishingJson")
        return json.decodeFromString(publishingJson)
    }

    /**
     * Release resources allocated by the native CallClient
     */
    fun release() {
        // Must run on the handler thread, and only the first call does any work. The order
        // matters: the native client is destroyed first, then custom video and audio holders are
        // released.
        // Clearing nativeHandle last makes later requests throw IllegalStateException. It also
        // makes posted callbacks and events that check the handle drop silently.
        checkThread()
        if (!released) {
            released = true
            Log.i(TAG, "Releasing CallClient resources")
            nativeHandle?.let { nativeDestroy(it) }
            for (customVideoTrackHolder in customVideoTracks.values) {
                customVideoTrackHolder.source.internalRelease()
                customVideoTrackHolder.videoSource.dispose()
            }
            customVideoTracks.clear()
            for (customAudioTrackHolder in customAudioTracks.values) {
                customAudioTrackHolder.release()
            }
            customAudioTracks.clear()
            nativeHandle = null
            // Shared-context teardown is deferred by 4000 ms on the handler. The supplied block
            // releases media resources and stops screen capture, and it runs as
            // releaseCallClientSharedContext decides.
            handler.postDelayed(
                {
                    CallClientSharedContext.releaseCallClientSharedContext(sharedContextClient) {
                        CallClientMediaManager.disposeCamera()
                        CallClientMediaManager.disposeScreenCapture()
                    }
                },
                4000L
            )
        } else {
            Log.d(TAG, "CallClient already released")
        }
    }

    /**
     * Removes an existing custom audio track.
     *
     * @param name the name of the custom track added
     * @param listener called with the result of removing the track
     */
    fun removeCustomAudioTrack(
        name: CustomTrackName,
        listener: RequestListener? = null
    ) =
        runOnUserThread {
            Log.i(TAG, "Removing custom audio track $name")
            requestCallbackManager.makeRequest(RequestListener { result ->
                customAudioTracks.remove(name)?.release()
                listener?.onRequestResult(result)
            }) { requestId ->
                nativeRemoveCustomAudioTrack(requireNativeHandle(), requestId.id, name.name)
            }
        }

    /**
     * Removes an existing custom video track.
     *
     * @param name the name of the video track created
     * @param listener called with the result of removing the track
     */
    fun removeCustomVideoTrack(
        name: CustomTrackName,
        listener: RequestListener? = null,
    ) =
        runOnUserThread {
            Log.i(TAG, "Removing custom video track $name")
            requestCallbackManager.makeRequest(RequestListener { result ->
                customVideoTracks.remove(name)?.let { trackHolder ->
                    trackHolder.source.internalRelease()
                    trackHolder.videoSource.dispose()
                }
                listener?.onRequestResult(result)
            }) { requestId ->
                nativeRemoveCustomVideoTrack(requireNativeHandle(), requestId.id, name.name)
            }
        }

    /**
     * Remove a previously added call client listener
     */
    fun removeListener(callClientListener: CallClientListener) {
        // Requires the handler thread; removing an unknown listener is a no-op.
        checkThread()
        if (listeners.contains(callClientListener)) {
            listeners.remove(callClientListener)
        }
    }

    /**
     * Remove predefined live streaming endpoints.
     *
     * @param endpoints the endpoints to remove.
     * @param streamId the unique identifier for live streaming session.
     * @param listener will be called with the result of the request.
     */
    fun removeLiveStreamingEndpoints(
        endpoints: LiveStreamEndpoints.Preconfigured,
        streamId: StreamId? = null,
        listener: RequestListener? = null
    ) {
        runOnUserThread {
            requestCallbackManager.makeRequest(listener) { requestId ->
                val handle = requireNativeHandle()
                val endpointsJson =
                    json.encodeToString(LiveStreamEndpoints.Preconfigured.serializer(), endpoints)
                nativeRemoveLiveStreamingEndpoints(handle, requestId.id, endpointsJson, streamId?.id?.toString())
            }
        }
    }

    /**
     * Sends an app message to the specified [recipient].
     *
     * @param message the data to send
     * @param recipient the recipient of the message
     * @param listener called with the result of sending the message
     */
    fun sendAppMessage(
        message: String,
        recipient: Recipient,
        listener: RequestListener? = null
    ) {
        // Recipient.All is sent to native as a null participant id.
        val participantId = when (recipient) {
            is Recipient.All -> null
            is Recipient.Participant -> recipient.id
        }
        runOnUserThread {
            requestCallbackManager.makeRequest(listener) { requestId ->
                val handle = requireNativeHandle()
                nativeSendAppMessage(handle, requestId.id, message, participantId?.uuid?.toString())
            }
        }
    }

    /**
     * Set the audio device to the requested device id.
     *
     * @param deviceId the id of the device to select
     */
    fun setAudioDevice(deviceId: String, listener: RequestListener? = null) =
        updateInputs(
            InputSettingsUpdate(
                microphone = MicrophoneInputSettingsUpdate(
                    settings = AudioMediaTrackSettingsUpdate(
                        Device(deviceId)
                    )
                )
            ),
            listener
        )

    /**
     * Set the camera torch to the provided value.
     *
     * @param enabled Flag for whether the torch should be enabled.
     */
    fun setCameraTorch(enabled: Boolean, listener: RequestListener? = null) =
        updateInputs(
            InputSettingsUpdate(
                camera = CameraInputSettingsUpdate(
                    settings = VideoMediaTrackSettingsUpdate(
                        torch = Torch(enabled)
                    )
                )
            ),
            listener
        )

    /**
     * Set zoom on the camera video track.
     *
     * @param ratio the new zoom ratio to set on camera.
     */
    fun setCameraZoom(ratio: Double, listener: RequestListener? = null) =
        updateInputs(
            InputSettingsUpdate(
                camera = CameraInputSettingsUpdate(
                    settings = VideoMediaTrackSettingsUpdate(
                        zoom = ZoomRatio(ratio)
                    )
                )
            ),
            listener
        )

    /**
     * Set the ice configuration.
     *
     * @param iceConfig the configuration to use, or null.
     */
    fun setIceConfig(iceConfig: IceConfig?, listener: RequestListener? = null) =
        runOnUserThread {
            // A null config is sent as a null string.
            val iceConfigJson = iceConfig?.let { json.encodeToString(IceConfig.serializer(), it) }
            requestCallbackManager.makeRequest(listener) { requestId ->
                nativeSetIceConfig(requireNativeHandle(), requestId.id, iceConfigJson)
            }
        }

    /**
     * Enable/disable the camera and microphone inputs.
     */
    fun setInputsEnabled(
        camera: Boolean? = null,
        microphone: Boolean? = null,
        listener: RequestListener? = null,
    ) =
        updateInputs(InputSettingsUpdate.Builder().apply {
            // A null argument leaves that input out of the update; with both null the update
            // carries no camera or microphone change.
            camera?.let { withCamera(it) }
            microphone?.let { withMicrophone(it) }
        }.build(), listener)

    /**
     * Enable/disable publishing of the camera and microphone.
     */
    fun setIsPublishing(
        camera: Boolean? = null,
        microphone: Boolean? = null,
        listener: RequestListener? = null,
    ) =
        updatePublishing(PublishingSettingsUpdate.Builder().apply {
            // Only non-null flags are added to the publishing update.
            camera?.let { withCamera(it) }
            microphone?.let { withMicrophone(it) }
        }.build(), listener)


    /**
     * Set a proxy URL for the call client.
     *
     * @param proxyUrl the proxy URL to use, or null.
     */
    fun setProxyUrl(proxyUrl: String?, listener: RequestListener? = null) =
        runOnUserThread {
            requestCallbackManager.makeRequest(listener) { requestId ->
                nativeSetProxyUrl(requireNativeHandle(), requestId.id, proxyUrl)
            }
        }

    /**
     * Sets the screen share [android.media.projection.MediaProjection] permission result intent
     * to be used whenever the screen share is enabled.
     *
     * @param mediaProjectionPermissionResultData the Intent returned on the
     * [android.app.Activity.onActivityResult] result handler.
     */
    fun setScreenShareProjectionIntent(mediaProjectionPermissionResultData: Intent) {
        // Stored process-wide, not per client, and does not need the handler thread.
        screenShareProjectionIntent.set(mediaProjectionPermissionResultData)
    }


    /**
     * Sets the subscription profile for the given participant.
     *
     * @param participantId updates the media for this participant.
     * @param profile the applied profile.
     *
     * @see setSubscriptionProfile
     */
    fun setSubscriptionProfile(
        participantId: ParticipantId,
        profile: SubscriptionProfile,
        listener: RequestListener? = null,
    ) = setSubscriptionProfile(mapOf(participantId to profile), listener)

    /**
     * Updates the [SubscriptionState] for a given participant, setting all of their media tracks
     * [SubscriptionState].
     *
     * @see setSubscriptionState
     */
    fun setSubscriptionState(
        participantId: ParticipantId,
        subscriptionState: SubscriptionState,
        listener: RequestListener? = null,
    ) = setSubscriptionState(mapOf(participantId to subscriptionState), listener)

    /**
     * Updates the [SubscriptionState] for a given participant, specifically for each of their media
     * tracks.
     *
     * @param participantId updates the media for this participant.
     * @param camera updates the participant's camera settings
     * @param microphone updates the participant's microphone settings.
     * @param screenVideo updates the participant's screen video settings
     * @param screenAudio updates the participant's screen audio settings
     *
     * @see setSubscriptionState
     */
    fun setSubscriptionState(
        participantId: ParticipantId,
        camera: SubscriptionState? = null,
        microphone: SubscriptionState? = null,
        screenVideo: SubscriptionState? = null,
        screenAudio: SubscriptionState? = null,
        listener: RequestListener? = null,
    ) = setSubscriptionStateForParticipantMedia(
        mapOf(
            participantId to TrackSubscriptionStateUpdate(
                camera,
                microphone,
                screenVideo,
                screenAudio,
            )
        ),
        listener,
    )

    /**
     * Sets the subscription profile for the corresponding participant. See [setSubscriptionProfile]
     *
     * @param participantIdToProfile delta update for a applying a profile to a participant's media.
     */
    fun setSubscriptionProfile(
        participantIdToProfile: Map<ParticipantId, SubscriptionProfile>,
        listener: RequestListener? = null,
    ) {
        val participants = mutableMapOf<ParticipantId, SubscriptionSettingsUpdate>()
        // Each profile is wrapped in a settings update that sets only its profile.
        participantIdToProfile.forEach { (participantId, profile) ->
            participants[participantId] = SubscriptionSettingsUpdate(profile = profile)
        }
        updateSubscriptionsForParticipants(participants, listener)
    }

    /**
     * Sets the subscription state for the corresponding participant. See [setSubscriptionState]
     *
     * @param participantIdToState delta update applying a state to a participant's media.
     */
    fun setSubscriptionState(
        participantIdToState: Map<ParticipantId, SubscriptionState>,
        listener: RequestListener? = null,
    ) {
        // One state is applied to all four tracks of each participant through withAll.
        setSubscriptionStateForParticipantMedia(
            participantIdToState.mapValues { (_, subscriptionState) ->
                TrackSubscriptionStateUpdate.withAll(
                    subscriptionState
                )
            },
            listener
        )
    }

    /**
     * Updates the subscription state of the media of remote participants.
     *
     * @param participantIdToTracks updates the media for remote participants for the provided
     * [ParticipantId] and can also define per-track settings.
     */
    fun setSubscriptionStateForParticipantMedia(
        participantIdToTracks: Map<ParticipantId, TrackSubscriptionStateUpdate>,
        listener: RequestListener? = null
    ) = updateSubscriptionsForParticipants(participantIdToTracks.mapValues {
        // Arguments are positional in MediaSubscriptionSettingsUpdate's order (microphone, camera,
        // screenAudio, screenVideo), which differs from TrackSubscriptionStateUpdate's field
        // order. A null track state becomes a null entry.
        SubscriptionSettingsUpdate(
            media = MediaSubscriptionSettingsUpdate(
                it.value.microphone?.let { state -> SubscriptionStateUpdate.from(state) },
                it.value.camera?.let { state -> SubscriptionStateUpdate.from(state) },
                it.value.screenAudio?.let { state -> SubscriptionStateUpdate.from(state) },
                it.value.screenVideo?.let { state -> SubscriptionStateUpdate.from(state) },
            )
        )

    }, listener)

    /**
     * Set username on the local participant.
     * @param userName the username to apply
     */
    fun setUserName(userName: String, listener: RequestListener? = null) =
        runOnUserThread {
            requestCallbackManager.makeRequest(listener) { requestId ->
                nativeSetUserName(requireNativeHandle(), requestId.id, userName)
            }
        }

    /**
     * Start a live stream on the Daily call.
     *
     * @param endpoints list of endpoints and properties to start streaming to.
     * @param streamingSettings the settings to apply on the stream.
     * @param streamId the unique identifier to represent this stream.
     * @param listener will be called with whether starting streaming was successful or not.
     */
    fun startLiveStream(
        endpoints: LiveStreamEndpoints,
        streamingSettings: StreamingSettings? = null,
        streamId: StreamId? = null,
        forceNew: StreamingStartMode = StreamingStartMode.onlyIfNotAlreadyStreaming,
        listener: RequestListenerWithData<StreamId>? = null,
    ) {
        // The start mode becomes the boolean forceNew flag: forceNew maps to true,
        // onlyIfNotAlreadyStreaming to false.
        val forceNewStream = when (forceNew) {
            StreamingStartMode.forceNew -> true
            StreamingStartMode.onlyIfNotAlreadyStreaming -> false
        }
        runOnUserThread {
            val properties = StartLiveStreamProperties(endpoints, streamingSettings, streamId, forceNewStream)
            val propertiesJson = json.encodeToString(StartLiveStreamProperties.serializer(), properties)
            requestCallbackManager.makeRequest(listener, StreamId.serializer()) { requestId ->
                nativeStartLiveStream(requireNativeHandle(), requestId.id, propertiesJson)
            }
        }
    }

    /**
     * Start observing the local participant audio level.
     * Audio level changes will be reported using [CallClientListener.onLocalAudioLevel].
     *
     * @param intervalMs number of milliseconds between audio level updates.
     */
    fun startLocalAudioLevelObserver(
        intervalMs: Long? = null,
        listener: RequestListener? = null
    ) =
        runOnUserThread {
            requestCallbackManager.makeRequest(listener) { requestId ->
                nativeStartLocalAudioLevelObserver(requireNativeHandle(), requestId.id, intervalMs ?: 0L)
            }
        }

    /**
     * Start a recording on the Daily call.
     *
     * @param streamingSettings the settings to apply on the stream.
     * @param streamId the unique identifier to represent this stream.
     * @param listener will be called with whether starting recording is successful or not.
     */
    fun startRecording(
        streamingSettings: StreamingSettings? = null,
        streamId: StreamId? = null,
        forceNew: StreamingStartMode = StreamingStartMode.onlyIfNotAlreadyStreaming,
        listener: RequestListenerWithData<StreamId>? = null,
    ) {
        val forceNewRecording = when (forceNew) {
            StreamingStartMode.forceNew -> true
            StreamingStartMode.onlyIfNotAlreadyStreaming -> false
        }
        runOnUserThread {
            val properties = StartRecordingProperties(streamingSettings, streamId, forceNewRecording)
            val propertiesJson = json.encodeToString(StartRecordingProperties.serializer(), properties)
            requestCallbackManager.makeRequest(listener, StreamId.serializer()) { requestId ->
                nativeStartRecording(requireNativeHandle(), requestId.id, propertiesJson)
            }
        }
    }

    /**
     * Start observing the audio levels of all remote participants.
     * Audio level changes will be reported using [CallClientListener.onRemoteParticipantsAudioLevel].
     *
     * @param intervalMs number of milliseconds between audio level updates.
     */
    fun startRemoteParticipantsAudioLevelObserver(
        intervalMs: Long? = null,
        listener: RequestListener? = null
    ) =
        runOnUserThread {
            requestCallbackManager.makeRequest(listener) { requestId ->
                nativeStartRemoteParticipantsAudioLevelObserver(requireNativeHandle(), requestId.id, intervalMs ?: 0L)
            }
        }

    /**
     * Start a screen share for this calling client.
     * @param mediaProjectionPermissionResultData the result of onActivityResult from screen capture
     * intent
     */
    public fun startScreenShare(
        mediaProjectionPermissionResultData: Intent,
        listener: RequestListener? = null
    ) {
        Log.i("StaticCallClient", "startScreenShare invoked: $mediaProjectionPermissionResultData")
        setScreenShareProjectionIntent(mediaProjectionPermissionResultData)
        // The intent must be stored first, since updateInputs throws when screen video is enabled
        // without one.
        updateInputs(
            InputSettingsUpdate(
                screenVideo = ScreenVideoInputSettingsUpdate(Enable())
            ),
            listener
        )
    }

    /**
     * Start transcription for the call.
     *
     * @param properties configuration for transcription.
     * @param listener will be called with whether starting transcription is successful or not.
     */
    fun startTranscription(
        properties: StartTranscriptionProperties,
        listener: RequestListener? = null
    ) {
        // Encoding runs on the caller's thread, so serialization errors throw to the caller.
        val propertiesJson = json.encodeToString(properties)
        runOnUserThread {
            requestCallbackManager.makeRequest(listener) { requestId ->
                nativeStartTranscription(requireNativeHandle(), requestId.id, propertiesJson)
            }
        }
    }

    /**
     * Stop a live stream on the Daily call.
     *
     * @param streamId Specify the ID of the live stream session that should be stopped.
     * @param listener will be called with whether stopping streaming was successful or not.
     */
    fun stopLiveStream(streamId: StreamId? = null, listener: RequestListener? = null) =
        runOnUserThread {
            requestCallbackManager.makeRequest(listener) { requestId ->
                val handle = requireNativeHandle()
                nativeStopLiveStream(handle, requestId.id, streamId?.id?.toString())
            }
        }

    /**
     * Stop observing the local participant audio level.
     */
    public fun stopLocalAudioLevelObserver(listener: RequestListener? = null) =
        runOnUserThread {
            requestCallbackManager.makeRequest(listener) { requestId ->
                nativeStopLocalAudioLevelObserver(requireNativeHandle(), requestId.id)
            }
        }

    /**
     * Stop a recording on the Daily call.
     *
     * @param streamId Specify the ID of the recording session that should be stopped.
     * @param listener will be called with whether stopping recording is successful or not.
     */
    fun stopRecording(streamId: StreamId? = null, listener: RequestListener? = null) =
        runOnUserThread {
            requestCallbackManager.makeRequest(listener) { requestId ->
                val handle = requireNativeHandle()
                nativeStopRecording(handle, requestId.id, streamId?.id?.toString())
            }
        }

    /**
     * Stop observing remote participants audio level.
     */
    public fun stopRemoteParticipantsAudioLevelObserver(listener: RequestListener? = null) =
        runOnUserThread {
            requestCallbackManager.makeRequest(listener) { requestId ->
                nativeStopRemoteParticipantsAudioLevelObserver(requireNativeHandle(), requestId.id)
            }
        }

    public fun stopScreenShare(listener: RequestListener? = null) {
        Log.i("StaticCallClient", "stopScreenShare invoked.")
        // Capture stops immediately on the caller's thread, before the input update is applied.
        // onInputsUpdated stops it again when it sees screen video switch off.
        CallClientMediaManager.disposeScreenCapture()
        updateInputs(
            InputSettingsUpdate(
                screenVideo = ScreenVideoInputSettingsUpdate(Disable())
            ),
            listener
        )
    }

    /**
     * Stop transcription for the call.
     *
     * @param listener will be called with whether stopping transcription is successful or not.
     */
    fun stopTranscription(listener: RequestListener? = null) {
        runOnUserThread {
            requestCallbackManager.makeRequest(listener) { requestId ->
                nativeStopTranscription(requireNativeHandle(), requestId.id)
            }
        }
    }

    /**
     * Updates the audio source of the custom audio track corresponding to [name].
     *
     * @param name name of the custom audio track to update
     * @param source the new source to use
     */
    fun updateCustomAudioTrack(
        name: CustomTrackName,
        source: CustomAudioSource,
        listener: RequestListener,
    ) {
        runOnUserThread {
            val trackId = UUID.randomUUID()
            Log.i(TAG, "Updating custom audio track $name with track ID $trackId")
            val trackHolder = CustomAudioTrackHolder(trackId, source)
            val customAudioTrackPtr = CallClientSharedContext.getCustomAudioTrackPtr(trackHolder.audioSource)
            requestCallbackManager.makeRequest(RequestListener { result ->
                if (result.isError) {
                    trackHolder.release()
                } else {
                    // put returns the holder previously stored under this name, and it is released
                    // only after a successful update. On failure the old track stays in place and
                    // only the new holder is released.
                    customAudioTracks.put(name, trackHolder)?.release()
                }
                listener.onRequestResult(result)
            }) { requestId ->
                nativeUpdateCustomAudioTrack(requireNativeHandle(), requestId.id, name.name, customAudioTrackPtr)
            }
        }
    }

    /**
     * Updates the video source of the custom video track corresponding to [name].
     *
     * @param name name of the custom video track to update
     * @param source the new source to use
     */
    fun updateCustomVideoTrack(
        name: CustomTrackName,
        source: CustomVideoSource,
        listener: RequestListener,
    ) {
        runOnUserThread {
            val trackId = UUID.randomUUID()
            Log.i(TAG, "Updating custom video track $name with track ID $trackId")
            val trackHolder = CustomVideoTrackHolder(trackId, source)
            val customVideoTrackPtr = CallClientSharedContext.getCustomVideoTrackPtr(trackHolder.videoSource)
            requestCallbackManager.makeRequest(RequestListener { result ->
                if (result.isError) {
                    trackHolder.source.internalRelease()
                    trackHolder.videoSource.dispose()
                } else {
                    // The previous holder is released only once the update succeeds; on error only
                    // the new source and video source are disposed.
                    customVideoTracks.put(name, trackHolder)?.let { previousHolder ->
                        previousHolder.source.internalRelease()
                        previousHolder.videoSource.dispose()
                    }
                }
                listener.onRequestResult(result)
            }) { requestId ->
                nativeUpdateCustomVideoTrack(requireNativeHandle(), requestId.id, name.name, customVideoTrackPtr)
            }
        }
    }

    /**
     * Configure local inputs.
     *
     * @param inputSettings the input settings update to apply
     */
    fun updateInputs(
        inputSettings: Update<InputSettingsUpdate>,
        listener: RequestListener? = null
    ) {
        // These checks run on the caller's thread before anything is posted, so their exceptions
        // reach the caller directly. Only a concrete InputSettingsUpdate is inspected; other
        // Update values skip validation. Enabling screen video without a stored projection intent
        // throws a RuntimeException here.
        if (inputSettings is InputSettingsUpdate) {
            inputSettings.screenVideo.let {
                if (it is ScreenVideoInputSettingsUpdate) {
                    if (it.isEnabled is Enable && screenShareProjectionIntent.get() == null) {
                        throw RuntimeException("Not allowed to invoke updateInputs to enable the screen share before invoking setScreenShareProjectionIntent.")
                    }
                }
            }

            inputSettings.camera.let { cameraInputSettingsUpdate ->
                if (cameraInputSettingsUpdate is CameraInputSettingsUpdate) {
                    val videoInputSettingsUpdate = cameraInputSettingsUpdate.settings
                    if (videoInputSettingsUpdate is VideoMediaTrackSettingsUpdate) {
                        val maybeVideoProcessor = videoInputSettingsUpdate.processor
                        // An enabled video processor triggers the processor plugin's version check
                        // before the request is sent.
                        if (maybeVideoProcessor is VideoProcessor && maybeVideoProcessor.isEnabled) {
                            BanubaVideoProcessor.checkPluginVersionCode()
                        }
                    }
                }
            }
        }
        runOnUserThread {
            // UpdateSerializer wraps the settings so any Update variant can be encoded.
            val inputsJson = json.encodeToString(UpdateSerializer(InputSettingsUpdate.serializer()), inputSettings)
            requestCallbackManager.makeRequest(listener) { requestId ->
                co.torvavel.updateInputs(requireNativeHandle(), requestId.id, inputsJson)
            }
        }
    }

    /**
     * Update an on-going live stream on the Daily call.
     *
     * @param streamingSettings the settings to apply on the stream.
     * @param streamId the unique identifier to represent this stream.
     * @param listener will be called with whether updating streaming was successful or not.
     */
    fun updateLiveStream(
        streamingSettings: StreamingUpdateSettings,
        streamId: StreamId? = null,
        listener: RequestListener? = null,
    ) =
        runOnUserThread {
            requestCallbackManager.makeRequest(listener) { requestId ->
                val handle = requireNativeHandle()
                val settingsJson = json.encodeToString(StreamingUpdateSettings.serializer(), streamingSettings)
                nativeUpdateLiveStream(handle, requestId.id, settingsJson, streamId?.id?.toString())
            }
        }

    /**
     * Give or revoke permissions to a list of participants.
     */
    fun updatePermissions(
        update: ParticipantPermissionsUpdate,
        listener: RequestListener? = null
    ) =
        runOnUserThread {
            val updateJson = json.encodeToString(ParticipantPermissionsUpdate.serializer(), update)
            requestCallbackManager.makeRequest(listener) { requestId ->
                nativeUpdatePermissions(requireNativeHandle(), requestId.id, updateJson)
            }
        }

    /** Configure local publishing.
     *
     * @param publishSettings the publishing settings update to apply
     *
     */
    fun updatePublishing(
        publishSettings: Update<PublishingSettingsUpdate>,
        listener: RequestListener? = null
    ) =
        runOnUserThread {
            val publishingJson =
                json.encodeToString(UpdateSerializer(PublishingSettingsUpdate.serializer()), publishSettings)
            Log.d(TAG, "Update publishing: $publishingJson")
            requestCallbackManager.makeRequest(listener) { requestId ->
                co.torvavel.updatePublishing(requireNativeHandle(), requestId.id, publishingJson)
            }
        }

    /**
     * Update the streaming settings on an ongoing recording.
     */
    fun updateRecording(
        streamingSettings: StreamingUpdateSettings,
        streamId: StreamId? = null,
        listener: RequestListener? = null,
    ) =
        runOnUserThread {
            val settingsJson = json.encodeToString(StreamingUpdateSettings.serializer(), streamingSettings)
            val streamIdString = streamId?.id?.toString()
            requestCallbackManager.makeRequest(listener) { requestId ->
                nativeUpdateRecording(requireNativeHandle(), requestId.id, settingsJson, streamIdString)
            }
        }

    /**
     * Update a list of remote participants.
     */
    fun updateRemoteParticipants(
        updatesById: Map<ParticipantId, RemoteParticipantUpdate>,
        listener: RequestListener? = null
    ) =
        runOnUserThread {
            val updatesJson = json.encodeToString(
                MapSerializer(ParticipantId.serializer(), RemoteParticipantUpdate.serializer()),
                updatesById
            )
            requestCallbackManager.makeRequest(listener) { requestId ->
                nativeUpdateRemoteParticipants(requireNativeHandle(), requestId.id, updatesJson)
            }
        }

    /**
     * Updates the subscription media profiles.
     *
     * @param subscriptionProfiles profiles for each participant role.
     * @see [SubscriptionSettingsUpdate]
     */
    fun updateSubscriptionProfiles(
        subscriptionProfiles: Map<SubscriptionProfile, Update<MediaSubscriptionSettingsUpdate>>,
        listener: RequestListener? = null,
    ) = runOnUserThread {
        Log.d(TAG, "updateSubscriptionProfiles has been invoked")
        // The shared serializer is declared for a wider type, and this cast lets it encode this
        // map shape.
        @Suppress("UNCHECKED_CAST")
        val profilesJson = json.encodeToString(
            subscriptionProfileSettingsUpdatesByProfileSerializer
                as SerializationStrategy<Map<SubscriptionProfile, Update<MediaSubscriptionSettingsUpdate>>>,
            subscriptionProfiles
        )
        requestCallbackManager.makeRequest(listener) { requestId ->
            nativeUpdateSubscriptionProfiles(requireNativeHandle(), requestId.id, profilesJson)
        }
    }

    fun updateSubscriptions(
        forParticipants: Map<ParticipantId, Update<SubscriptionSettingsUpdate>>,
        forParticipantsWithProfiles: Map<SubscriptionProfile, Update<SubscriptionSettingsUpdate>>,
        listener: RequestListener? = null,
    ) =
        updateSubscriptionsInternal(forParticipants, forParticipantsWithProfiles, listener)

    fun updateSubscriptionsForParticipants(
        forParticipants: Map<ParticipantId, Update<SubscriptionSettingsUpdate>>,
        listener: RequestListener? = null,
    ) =
        updateSubscriptionsInternal(
            forParticipants = forParticipants,
            forParticipantsWithProfiles = null,
            listener = listener
        )

    fun updateSubscriptionsForParticipantsWithProfiles(
        forParticipantsWithProfiles: Map<SubscriptionProfile, Update<SubscriptionSettingsUpdate>>,
        listener: RequestListener? = null,
    ) =
        updateSubscriptionsInternal(
            forParticipants = null,
            forParticipantsWithProfiles = forParticipantsWithProfiles,
            listener = listener
        )

    private fun updateSubscriptionsInternal(
        forParticipants: Map<ParticipantId, Update<SubscriptionSettingsUpdate>>?,
        forParticipantsWithProfiles: Map<SubscriptionProfile, Update<SubscriptionSettingsUpdate>>?,
        listener: RequestListener?,
    ) = runOnUserThread {
        Log.d(TAG, "updateSubscriptions has been invoked ($forParticipants, $forParticipantsWithProfiles)")
        @Suppress("UNCHECKED_CAST")
        val forParticipantsJson = forParticipants?.let {
            json.encodeToString(
                subscriptionSettingsUpdatesByIdSerializer
                    as SerializationStrategy<Map<ParticipantId, Update<SubscriptionSettingsUpdate>>>,
                it
            )
        }
        @Suppress("UNCHECKED_CAST")
        val forProfilesJson = forParticipantsWithProfiles?.let {
            json.encodeToString(
                subscriptionProfileSettingsUpdatesByProfileSerializer
                    as SerializationStrategy<Map<SubscriptionProfile, Update<SubscriptionSettingsUpdate>>>,
                it
            )
        }
        requestCallbackManager.makeRequest(listener) { requestId ->
            nativeUpdateSubscriptions(requireNativeHandle(), requestId.id, forParticipantsJson, forProfilesJson)
        }
    }

    /**
     * Threads without a looper have a null myLooper, so they always fail this check.
     */
    private fun checkThread() {
        if (handler.looper != Looper.myLooper()) {
            throw InvalidThreadException()
        }
    }

    /**
     * Returns the native handle to call into JNI.
     */
    private fun requireNativeHandle(): Long {
        // Make sure this runs on the correct Thread.
        checkThread()

        // Every JNI call goes through here, so it enforces both the handler thread and the
        // not-yet-released state.
        return nativeHandle
            ?: throw IllegalStateException("Method invoked on a CallClient that has already been released")
    }

    private fun runOnUserThread(runnable: Runnable) {
        // Runs inline when already on the handler's thread, so such calls reach the native request
        // before returning. From any other thread the work is posted. Any exception it throws,
        // such as IllegalStateException after release, then surfaces on the handler thread instead
        // of in the caller.
        if (handler.looper == Looper.myLooper()) {
            runnable.run()
        } else {
            handler.post(runnable)
        }
    }

    inner class Beta {

        /**
         * Add a custom video track.
         *
         * @param name the name of the video track
         * @param source the source of the video track to publish
         * @param listener called with the result of adding the track
         */
        @Deprecated(
            message = "This method is no longer in beta",
            ReplaceWith("CallClient.addCustomVideoTrack()")
        )
        fun addCustomVideoTrack(
            name: CustomTrackName,
            source: CustomVideoSource,
            listener: RequestListener
        ) = this@CallClient.addCustomVideoTrack(name, source, listener)

        /**
         * Adds a custom video track that renders a sample animation and publishes it.
         *
         * @param name the name of the video track
         */
        internal fun addSampleCustomVideoTrack(name: CustomTrackName) {
            // The surface is 640x480, so the rotation pivot (320, 240) is its center.
            val source = CustomVideoSourceSurface(640, 480)
            this@CallClient.addCustomVideoTrack(name, source) { result ->
                val paint = Paint()
                if (!result.isError) {
                    // Rendering runs on its own thread, which exits once the surface is gone.
                    thread(name = "Track ${name.name}") {
                        renderSampleFrames(30L, source, name, paint)
                    }
                    // Publishing is enabled only after the track was added successfully.
                    updatePublishing(
                        PublishingSettingsUpdate(
                            customVideo = mapOf(name to CustomVideoTrackPublishingSettingsUpdate(Enable()))
                        )
                    )
                }
            }
        }

        // Draws frames at the given rate until the surface is gone.
        private fun renderSampleFrames(
            framesPerSecond: Long,
            source: CustomVideoSourceSurface,
            name: CustomTrackName,
            paint: Paint
        ) {
            val startNanos = SystemClock.elapsedRealtimeNanos()
            // At 30 fps this is 1e9 / 30 ≈ 33,333,333 ns per frame.
            val frameIntervalNanos = 1e9 / framesPerSecond
            var frame = 0
            while (true) {
                val elapsedNanos = (SystemClock.elapsedRealtimeNanos() - startNanos).toDouble()
                val surface = source.getSurfaceOrNull()
                if (surface == null) {
                    Log.i(TAG, "Cleaning up sample custom track")
                    return
                }
                val canvas = surface.lockHardwareCanvas()
                canvas.drawColor(Color.BLUE)
                canvas.save()
                // One degree every 5 ms, so a full turn takes 1.8 s.
                canvas.rotate((elapsedNanos / 5e6 % 360).toFloat(), 320.0f, 240.0f)
                paint.color = Color.RED
                canvas.drawRect(100.0f, 100.0f, 200.0f, 200.0f, paint)
                canvas.restore()
                paint.color = Color.WHITE
                paint.textSize = 24.0f
                canvas.drawText("Frame $frame", 200.0f, 300.0f, paint)
                canvas.drawText(String.format("Elapsed: %.3f secs", elapsedNanos / 1e9), 200.0f, 400.0f, paint)
                surface.unlockCanvasAndPost(canvas)
                frame++
                val renderedNanos = (SystemClock.elapsedRealtimeNanos() - startNanos).toDouble()
                // Frame n is due at n × interval from the start, so sleep errors don't accumulate.
                // For example, frame 3 is due at 100 ms.
                val nextFrameNanos = frame * frameIntervalNanos
                // When behind schedule, the sleep is skipped and the next frame renders at once.
                if (nextFrameNanos < renderedNanos) {
                    Log.e(TAG, "Sample custom track ${name.name}: Can't render frames quickly enough!")
                    continue
                }
                // Nanoseconds are converted to milliseconds and truncated, so each sleep ends
                // slightly early.
                Thread.sleep(((nextFrameNanos - renderedNanos) / 1e6).toLong())
            }
        }
    }

    /**
     * VP8 and VP9 try the software encoder first and fall back to the default factory when it
     * returns null. Every other codec, or a null codec, goes straight to the default factory.
     */
    class DailyEncoderFactory : DefaultVideoEncoderFactory(EglUtils.eglBaseContextOrNull(), false, false) {
        private val softwareEncoderFactory = SoftwareVideoEncoderFactory()

        override fun createEncoder(codecType: VideoCodecInfo?): VideoEncoder? {
            return if (codecType?.name == "VP8" || codecType?.name == "VP9") {
                softwareEncoderFactory.createEncoder(codecType) ?: super.createEncoder(codecType)
            } else {
                super.createEncoder(codecType)
            }
        }
    }

    object GlobalConfig {
        /**
         * Accepts only the first call. A second call throws even with the same list. It also
         * throws if getIgnoredNetworkDevices already ran, because that stores an empty list. The
         * lock keeps the check and the fallback in getIgnoredNetworkDevices from interleaving.
         */
        fun setIgnoredNetworkDevices(interfaceNames: List<String>) {
            synchronized(ignoredNetworkDevices) {
                if (!ignoredNetworkDevices.compareAndSet(null, interfaceNames)) {
                    throw RuntimeException("setIgnoredNetworkDevices should be called only once," +
                            " before the first CallClient is instantiated")
                }
            }
        }
    }

    companion object {
        private const val TAG = "CallClient"

        /**
         * A weak reference, so this static field does not keep the context alive.
         */
        @SuppressLint("StaticFieldLeak")
        internal var applicationContextRef: WeakReference<Context>? = null

        internal var cameraVideoCapturer: CameraVideoCapturer? = null

        internal var cameraEnumerator: CameraEnumerator? = null

        internal var surfaceTextureHelper: SurfaceTextureHelper? = null

        internal var videoProcessor: AutoCloseable? = null

        internal var screenVideoCapturer: ScreenVideoCapturer? = null

        internal var cameraVideoSource: VideoSource? = null

        internal var videoConstraints: VideoConstraints? = null

        internal var audioSource: AudioSource? = null

        internal var screenVideoSource: VideoSource? = null

        internal val mediaManager = CallClientMediaManager()

        /**
         * Shared by all clients and settable from any thread. A later call replaces the stored
         * intent.
         */
        internal val screenShareProjectionIntent = AtomicReference<Intent?>(null)

        private val ignoredNetworkDevices = AtomicReference<List<String>?>(null)

        internal val json: Json = Json {
            ignoreUnknownKeys = true
            explicitNulls = true
        }

        /**
         * Callbacks are dropped once the client is released. Must run on the handler thread.
         */
        private fun invokeCallbackOnListeners(client: CallClient, callback: (CallClientListener) -> Unit) {
            client.checkThread()
            if (client.nativeHandle != null) {
                val listeners = client.listeners.toList()
                // The loop runs over a copy taken before it, so a listener added or removed during
                // dispatch does not change this round.
                for (listener in listeners) {
                    callback(listener)
                }
            }
        }

        @JvmStatic
        fun getIgnoredNetworkDevices(): String {
            val interfaceNames = synchronized(ignoredNetworkDevices) {
                ignoredNetworkDevices.get() ?: emptyList<String>().also { ignoredNetworkDevices.set(it) }
            }
            return Json.encodeToString(ListSerializer(String.serializer()), interfaceNames)
        }

        // Callbacks invoked from native code.

        @JvmStatic
        @Synchronized
        fun createVideoDecoderFactory(): VideoDecoderFactory {
            return mediaManager.createVideoDecoderFactory()
        }

        @JvmStatic
        @Synchronized
        fun createVideoEncoderFactory(): VideoEncoderFactory {
            return mediaManager.createEncoderFactory()
        }

        @JvmStatic
        @Synchronized
        fun enumerateDevices(): String {
            return mediaManager.enumerateDevicesJson()
        }

        @JvmStatic
        @Synchronized
        fun getAudioDeviceCB(): String {
            return mediaManager.getAudioDevice()
        }

        @JvmStatic
        @Synchronized
        fun getDailyAndroidVersion(): String {
            return mediaManager.getSdkVersion()
        }

        @JvmStatic
        @Synchronized
        fun getDisplayMedia(handle: Long): Boolean {
            return mediaManager.getDisplayMedia(handle)
        }

        @JvmStatic
        @Synchronized
        fun getLibraryName(): String {
            return mediaManager.getSdkName()
        }

        @JvmStatic
        @Synchronized
        @Throws(Exception::class)
        fun getUserMedia(handle: Long, constraints: String) {
            mediaManager.requestUserMedia(handle, constraints)
        }

        @JvmStatic
        @Synchronized
        fun setAudioDeviceCB(deviceId: String) {
            mediaManager.selectAudioDevice(deviceId)
        }
    }
}
