/*
 * One method per call event, each taking that event's fields already decoded. Apart from
 * onCamError, which has an empty default, every method is abstract, so an implementer must handle
 * every event. Unlike CallClientListener, it also sees request completions, camera errors and the
 * call configuration that comes with a state update. App messages reach it as raw JSON with a
 * String sender.
 */
package co.torvavel.event

import co.torvavel.model.AvailableDevices
import co.torvavel.model.CallConfiguration
import co.torvavel.model.CallState
import co.torvavel.model.NetworkConnectionStatusUpdate
import co.torvavel.model.NetworkStats
import co.torvavel.model.Participant
import co.torvavel.model.ParticipantCounts
import co.torvavel.model.ParticipantId
import co.torvavel.model.ParticipantLeftReason
import co.torvavel.model.RequestError
import co.torvavel.model.RequestId
import co.torvavel.model.livestream.LiveStreamStatus
import co.torvavel.model.recording.RecordingStatus
import co.torvavel.model.streaming.StreamId
import co.torvavel.model.transcription.TranscriptionMessageData
import co.torvavel.model.transcription.TranscriptionStatus
import co.torvavel.settings.InputSettings
import co.torvavel.settings.PublishingSettings
import co.torvavel.settings.subscription.MediaSubscriptionSettings
import co.torvavel.settings.subscription.SubscriptionProfile
import co.torvavel.settings.subscription.SubscriptionSettings
import kotlinx.serialization.json.JsonElement

/**
 * Takes each call event, unpacked into its fields.
 */
interface DailyEventVisitor {
    fun onActiveSpeakerChanged(participant: Participant?)
    /**
     * msgData may be null, and from is a plain String rather than a ParticipantId.
     */
    fun onAppMessage(msgData: JsonElement?, from: String)
    fun onAvailableDevicesUpdated(availableDevices: AvailableDevices)
    /**
     * callConfiguration is nullable, so not every state update carries one.
     */
    fun onCallStateUpdated(state: CallState, callConfiguration: CallConfiguration?)
    /**
     * The only method with a body; an implementer that ignores camera errors need not override it.
     */
    fun onCamError(participant: Participant, message: String, type: CamErrorType) {}
    fun onError(message: String)
    fun onInputsUpdated(inputSettings: InputSettings)
    fun onLiveStreamError(streamId: StreamId, error: String)
    fun onLiveStreamStarted(status: LiveStreamStatus)
    fun onLiveStreamStopped(streamId: StreamId)
    fun onLiveStreamWarning(streamId: StreamId, msg: String)
    fun onLocalAudioLevel(audioLevel: Float)
    fun onNetworkConnectionStatusUpdated(status: NetworkConnectionStatusUpdate)
    fun onNetworkStatsUpdated(newNetworkStats: NetworkStats)
    fun onParticipantCountsUpdated(newParticipantCounts: ParticipantCounts)
    fun onParticipantJoined(participant: Participant)
    fun onParticipantLeft(participant: Participant, reason: ParticipantLeftReason)
    fun onParticipantUpdated(participant: Participant)
    fun onPublishingUpdated(publishingSettings: PublishingSettings)
    fun onRecordingError(streamId: StreamId, error: String)
    fun onRecordingStarted(status: RecordingStatus)
    fun onRecordingStopped(streamId: StreamId)
    fun onRemoteParticipantsAudioLevel(participantsAudioLevel: Map<ParticipantId, Float>)
    /**
     * Ties a result to its RequestId; requestError and requestSuccess are both nullable, so an
     * implementer must check which one is set, and the types allow neither to be set.
     */
    fun onRequestCompleted(requestId: RequestId, requestError: RequestError?, requestSuccess: JsonElement?)
    fun onSubscriptionProfilesUpdated(subscriptionProfileSettings: Map<SubscriptionProfile, MediaSubscriptionSettings>)
    fun onSubscriptionsUpdated(subscriptionSettings: Map<ParticipantId, SubscriptionSettings>)
    fun onTranscriptionError(message: String)
    fun onTranscriptionMessage(message: TranscriptionMessageData)
    fun onTranscriptionStarted(status: TranscriptionStatus)
    /**
     * A null updatedBy means no participant is named for the stop.
     */
    fun onTranscriptionStopped(updatedBy: ParticipantId?, stoppedByError: Boolean)
}
