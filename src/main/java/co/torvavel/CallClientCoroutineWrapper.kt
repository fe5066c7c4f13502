/*
 * Turns each listener-based request of a CallClient into a suspend function that returns the value
 * handed to the listener. Every public method builds a lambda that calls the matching CallClient
 * method with the caller's arguments and a listener. It passes that lambda to request, or to
 * requestWithData when the call yields data such as join data, a call configuration or a stream
 * id. Both helpers wrap the coroutine's continuation in a resume listener, so the coroutine stays
 * suspended until CallClient calls that listener back. The wrapper keeps no state beyond the
 * client, so calls can come in any order the client accepts.
 */
package co.torvavel

import android.content.Intent
import co.torvavel.callclient.RequestResumeListener
import co.torvavel.callclient.RequestWithDataResumeListener
import co.torvavel.model.CallConfiguration
import co.torvavel.model.CallJoinData
import co.torvavel.model.MeetingToken
import co.torvavel.model.ParticipantId
import co.torvavel.model.ParticipantPermissionsUpdate
import co.torvavel.model.Recipient
import co.torvavel.model.RemoteParticipantUpdate
import co.torvavel.model.RequestListener
import co.torvavel.model.RequestListenerWithData
import co.torvavel.model.RequestResult
import co.torvavel.model.RequestResultWithData
import co.torvavel.model.TrackSubscriptionStateUpdate
import co.torvavel.model.customtrack.CustomAudioSource
import co.torvavel.model.customtrack.CustomTrackName
import co.torvavel.model.customtrack.CustomVideoSource
import co.torvavel.model.ice_config.IceConfig
import co.torvavel.model.livestream.LiveStreamEndpoints
import co.torvavel.model.streaming.StreamId
import co.torvavel.model.streaming.StreamingSettings
import co.torvavel.model.streaming.StreamingStartMode
import co.torvavel.model.streaming.StreamingUpdateSettings
import co.torvavel.model.transcription.StartTranscriptionProperties
import co.torvavel.settings.ClientSettingsUpdate
import co.torvavel.settings.InputSettingsUpdate
import co.torvavel.settings.PublishingSettingsUpdate
import co.torvavel.settings.Update
import co.torvavel.settings.subscription.MediaSubscriptionSettingsUpdate
import co.torvavel.settings.subscription.SubscriptionProfile
import co.torvavel.settings.subscription.SubscriptionSettingsUpdate
import co.torvavel.settings.subscription.SubscriptionState
import kotlin.coroutines.suspendCoroutine

/**
 * The requests of a CallClient as suspend functions: each returns the result its listener would
 * have been called with.
 */
class CallClientCoroutineWrapper(private val callClient: CallClient) {
    /**
     * suspendCoroutine runs send at once on the calling thread, so the CallClient call happens on
     * whatever thread invoked the suspend function, before the coroutine suspends. The coroutine
     * resumes only when the listener built around the continuation is called; if it is never
     * called, the caller stays suspended. suspendCoroutine is not cancellable, so cancelling the
     * caller's job does not end the wait. A continuation resumed twice throws
     * IllegalStateException.
     */
    private suspend fun request(send: (RequestListener) -> Unit): RequestResult =
        suspendCoroutine { send(RequestResumeListener(it)) }

    /**
     * Works like request, but for calls whose listener gets data of type T, returned inside
     * RequestResultWithData; callers name T explicitly, as in requestWithData<StreamId> for
     * startLiveStream.
     */
    private suspend fun <T> requestWithData(send: (RequestListenerWithData<T>) -> Unit): RequestResultWithData<T> =
        suspendCoroutine { send(RequestWithDataResumeListener(it)) }

    suspend fun addCustomAudioTrack(name: CustomTrackName, source: CustomAudioSource) =
        request { callClient.addCustomAudioTrack(name, source, it) }

    suspend fun addCustomVideoTrack(name: CustomTrackName, source: CustomVideoSource) =
        request { callClient.addCustomVideoTrack(name, source, it) }

    /**
     * Only preconfigured endpoints are accepted here, while startLiveStream takes any
     * LiveStreamEndpoints; a missing streamId is passed on as null.
     */
    suspend fun addLiveStreamingEndpoints(endpoints: LiveStreamEndpoints.Preconfigured, streamId: StreamId? = null) =
        request { callClient.addLiveStreamingEndpoints(endpoints, streamId, it) }

    /**
     * The result carries the CallConfiguration given to the listener; a missing token is passed on
     * as null.
     */
    suspend fun callConfigFor(url: String, token: MeetingToken? = null) =
        requestWithData<CallConfiguration> { callClient.callConfigFor(url, token, it) }

    suspend fun ejectRemoteParticipants(ids: List<ParticipantId>) =
        request { callClient.ejectRemoteParticipants(ids, it) }

    /**
     * The result carries the CallJoinData given to the listener; all three optional arguments
     * reach CallClient.join as null when left out, so any defaults belong to the client.
     */
    suspend fun join(url: String, token: MeetingToken? = null, clientSettings: ClientSettingsUpdate? = null) =
        requestWithData<CallJoinData> { callClient.join(url, token, clientSettings, it) }

    suspend fun leave() = request { callClient.leave(it) }

    suspend fun removeCustomAudioTrack(name: CustomTrackName) = request { callClient.removeCustomAudioTrack(name, it) }

    suspend fun removeCustomVideoTrack(name: CustomTrackName) = request { callClient.removeCustomVideoTrack(name, it) }

    suspend fun removeLiveStreamingEndpoints(endpoints: LiveStreamEndpoints.Preconfigured, streamId: StreamId? = null) =
        request { callClient.removeLiveStreamingEndpoints(endpoints, streamId, it) }

    suspend fun sendAppMessage(message: String, recipient: Recipient) =
        request { callClient.sendAppMessage(message, recipient, it) }

    suspend fun setAudioDevice(deviceId: String) = request { callClient.setAudioDevice(deviceId, it) }

    suspend fun setCameraTorch(enabled: Boolean) = request { callClient.setCameraTorch(enabled, it) }

    suspend fun setCameraZoom(ratio: Double) = request { callClient.setCameraZoom(ratio, it) }

    suspend fun setIceConfig(iceConfig: IceConfig?) = request { callClient.setIceConfig(iceConfig, it) }

    /**
     * Each of camera and microphone left out is passed on as null, so setInputsEnabled(camera =
     * false) sends camera false and microphone null.
     */
    suspend fun setInputsEnabled(camera: Boolean? = null, microphone: Boolean? = null) =
        request { callClient.setInputsEnabled(camera, microphone, it) }

    /**
     * Same null-per-input rule as setInputsEnabled.
     */
    suspend fun setIsPublishing(camera: Boolean? = null, microphone: Boolean? = null) =
        request { callClient.setIsPublishing(camera, microphone, it) }

    suspend fun setProxyUrl(proxyUrl: String?) = request { callClient.setProxyUrl(proxyUrl, it) }

    /**
     * Two overloads follow: one participant with one profile, or a map giving a profile to each
     * participant, sent as one request with one result.
     */
    suspend fun setSubscriptionProfile(participantId: ParticipantId, profile: SubscriptionProfile) =
        request { callClient.setSubscriptionProfile(participantId, profile, it) }

    suspend fun setSubscriptionProfile(participantIdToProfile: Map<ParticipantId, SubscriptionProfile>) =
        request { callClient.setSubscriptionProfile(participantIdToProfile, it) }

    /**
     * Three overloads follow: one state for all of a participant's media, one state per media kind
     * with null arguments passed on as null, and a map of participant to state sent as one
     * request.
     */
    suspend fun setSubscriptionState(participantId: ParticipantId, subscriptionState: SubscriptionState) =
        request { callClient.setSubscriptionState(participantId, subscriptionState, it) }

    suspend fun setSubscriptionState(
        participantId: ParticipantId,
        camera: SubscriptionState? = null,
        microphone: SubscriptionState? = null,
        screenVideo: SubscriptionState? = null,
        screenAudio: SubscriptionState? = null,
    ) = request { callClient.setSubscriptionState(participantId, camera, microphone, screenVideo, screenAudio, it) }

    suspend fun setSubscriptionState(participantIdToState: Map<ParticipantId, SubscriptionState>) =
        request { callClient.setSubscriptionState(participantIdToState, it) }

    /**
     * Takes per-track states for several participants in a single request.
     */
    suspend fun setSubscriptionStateForParticipantMedia(participantIdToTracks: Map<ParticipantId, TrackSubscriptionStateUpdate>) =
        request { callClient.setSubscriptionStateForParticipantMedia(participantIdToTracks, it) }

    suspend fun setUserName(userName: String) = request { callClient.setUserName(userName, it) }

    /**
     * forceNew defaults to StreamingStartMode.onlyIfNotAlreadyStreaming, and streamingSettings and
     * streamId default to null; the result's data is the StreamId handed to the listener, the type
     * that stopLiveStream and updateLiveStream accept.
     */
    suspend fun startLiveStream(
        endpoints: LiveStreamEndpoints,
        streamingSettings: StreamingSettings? = null,
        streamId: StreamId? = null,
        forceNew: StreamingStartMode = StreamingStartMode.onlyIfNotAlreadyStreaming,
    ) = requestWithData<StreamId> { callClient.startLiveStream(endpoints, streamingSettings, streamId, forceNew, it) }

    /**
     * A null intervalMs is passed through, leaving the interval to CallClient;
     * stopLocalAudioLevelObserver is the matching stop call.
     */
    suspend fun startLocalAudioLevelObserver(intervalMs: Long? = null) =
        request { callClient.startLocalAudioLevelObserver(intervalMs, it) }

    /**
     * Same defaults and StreamId result as startLiveStream, without endpoints.
     */
    suspend fun startRecording(
        streamingSettings: StreamingSettings? = null,
        streamId: StreamId? = null,
        forceNew: StreamingStartMode = StreamingStartMode.onlyIfNotAlreadyStreaming,
    ) = requestWithData<StreamId> { callClient.startRecording(streamingSettings, streamId, forceNew, it) }

    suspend fun startRemoteParticipantsAudioLevelObserver(intervalMs: Long? = null) =
        request { callClient.startRemoteParticipantsAudioLevelObserver(intervalMs, it) }

    /**
     * Takes the Intent returned by the media projection permission request and passes it on
     * unchanged.
     */
    suspend fun startScreenShare(mediaProjectionPermissionResultData: Intent) =
        request { callClient.startScreenShare(mediaProjectionPermissionResultData, it) }

    suspend fun startTranscription(properties: StartTranscriptionProperties) =
        request { callClient.startTranscription(properties, it) }

    suspend fun stopLiveStream(streamId: StreamId? = null) = request { callClient.stopLiveStream(streamId, it) }

    suspend fun stopLocalAudioLevelObserver() = request { callClient.stopLocalAudioLevelObserver(it) }

    suspend fun stopRecording(streamId: StreamId? = null) = request { callClient.stopRecording(streamId, it) }

    suspend fun stopRemoteParticipantsAudioLevelObserver() =
        request { callClient.stopRemoteParticipantsAudioLevelObserver(it) }

    suspend fun stopScreenShare() = request { callClient.stopScreenShare(it) }

    suspend fun stopTranscription() = request { callClient.stopTranscription(it) }

    suspend fun updateCustomAudioTrack(name: CustomTrackName, source: CustomAudioSource) =
        request { callClient.updateCustomAudioTrack(name, source, it) }

    suspend fun updateCustomVideoTrack(name: CustomTrackName, source: CustomVideoSource) =
        request { callClient.updateCustomVideoTrack(name, source, it) }

    suspend fun updateInputs(inputSettings: Update<InputSettingsUpdate>) =
        request { callClient.updateInputs(inputSettings, it) }

    suspend fun updateLiveStream(streamingSettings: StreamingUpdateSettings, streamId: StreamId? = null) =
        request { callClient.updateLiveStream(streamingSettings, streamId, it) }

    suspend fun updatePermissions(update: ParticipantPermissionsUpdate) =
        request { callClient.updatePermissions(update, it) }

    suspend fun updatePublishing(publishSettings: Update<PublishingSettingsUpdate>) =
        request { callClient.updatePublishing(publishSettings, it) }

    suspend fun updateRecording(streamingSettings: StreamingUpdateSettings, streamId: StreamId? = null) =
        request { callClient.updateRecording(streamingSettings, streamId, it) }

    suspend fun updateRemoteParticipants(updatesById: Map<ParticipantId, RemoteParticipantUpdate>) =
        request { callClient.updateRemoteParticipants(updatesById, it) }

    /**
     * Keyed by profile, with each value an Update of the media settings for that profile.
     */
    suspend fun updateSubscriptionProfiles(subscriptionProfiles: Map<SubscriptionProfile, Update<MediaSubscriptionSettingsUpdate>>) =
        request { callClient.updateSubscriptionProfiles(subscriptionProfiles, it) }

    /**
     * Sends both maps in one request; updateSubscriptionsForParticipants and
     * updateSubscriptionsForParticipantsWithProfiles each send just one of them.
     */
    suspend fun updateSubscriptions(
        forParticipants: Map<ParticipantId, Update<SubscriptionSettingsUpdate>>,
        forParticipantsWithProfiles: Map<SubscriptionProfile, Update<SubscriptionSettingsUpdate>>,
    ) = request { callClient.updateSubscriptions(forParticipants, forParticipantsWithProfiles, it) }

    suspend fun updateSubscriptionsForParticipants(forParticipants: Map<ParticipantId, Update<SubscriptionSettingsUpdate>>) =
        request { callClient.updateSubscriptionsForParticipants(forParticipants, it) }

    suspend fun updateSubscriptionsForParticipantsWithProfiles(
        forParticipantsWithProfiles: Map<SubscriptionProfile, Update<SubscriptionSettingsUpdate>>,
    ) = request { callClient.updateSubscriptionsForParticipantsWithProfiles(forParticipantsWithProfiles, it) }
}
