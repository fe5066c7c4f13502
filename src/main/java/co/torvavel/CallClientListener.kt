/*
 * Callbacks through which an app hears of call events such as state, participants, media settings,
 * streaming, recording, transcription and audio levels, each given the already unpacked value for
 * that event.
 */
package co.torvavel

import co.torvavel.model.AvailableDevices
import co.torvavel.model.CallState
import co.torvavel.model.NetworkConnectionStatusUpdate
import co.torvavel.model.NetworkStats
import co.torvavel.model.Participant
import co.torvavel.model.ParticipantCounts
import co.torvavel.model.ParticipantId
import co.torvavel.model.ParticipantLeftReason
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

/**
 * Told of what happens in the call, on the client's handler thread. Every callback does nothing
 * unless overridden.
 */
interface CallClientListener {
    /**
     * activeSpeaker is nullable, so implementations must handle a null speaker.
     */
    fun onActiveSpeakerChanged(activeSpeaker: Participant?) {}

    /** An app message from a participant, as JSON text. */
    fun onAppMessage(msgData: String, from: ParticipantId) {}

    /** An app message sent through the REST API, as JSON text. */
    fun onAppMessageFromRestApi(msgData: String) {}

    fun onAvailableDevicesUpdated(availableDevices: AvailableDevices) {}

    fun onCallStateUpdated(state: CallState) {}

    /**
     * Gets only a message text, with no error type or stream id.
     */
    fun onError(message: String) {}

    fun onInputsUpdated(inputSettings: InputSettings) {}

    /**
     * Live stream events carry the StreamId of the stream concerned, so an app running several
     * streams can tell them apart.
     */
    fun onLiveStreamError(streamId: StreamId, message: String) {}

    fun onLiveStreamStarted(status: LiveStreamStatus) {}

    fun onLiveStreamStopped(streamId: StreamId) {}

    fun onLiveStreamWarning(streamId: StreamId, message: String) {}

    /**
     * The local level is one Float, while onRemoteParticipantsAudioLevel gives one Float per
     * participant id.
     */
    fun onLocalAudioLevel(audioLevel: Float) {}

    fun onNetworkConnectionStatusUpdated(status: NetworkConnectionStatusUpdate) {}

    fun onNetworkStatsUpdated(newNetworkStats: NetworkStats) {}

    fun onParticipantCountsUpdated(newParticipantCounts: ParticipantCounts) {}

    fun onParticipantJoined(participant: Participant) {}

    fun onParticipantLeft(participant: Participant, reason: ParticipantLeftReason) {}

    fun onParticipantUpdated(participant: Participant) {}

    fun onPublishingUpdated(publishingSettings: PublishingSettings) {}

    /**
     * Recording events mirror the live stream ones, each keyed by StreamId.
     */
    fun onRecordingError(streamId: StreamId, message: String) {}

    fun onRecordingStarted(status: RecordingStatus) {}

    fun onRecordingStopped(streamId: StreamId) {}

    fun onRemoteParticipantsAudioLevel(participantsAudioLevel: Map<ParticipantId, Float>) {}

    /**
     * Profile settings are keyed by SubscriptionProfile, while onSubscriptionsUpdated keys its
     * settings by participant.
     */
    fun onSubscriptionProfilesUpdated(subscriptionProfiles: Map<SubscriptionProfile, MediaSubscriptionSettings>) {}

    fun onSubscriptionsUpdated(subscriptions: Map<ParticipantId, SubscriptionSettings>) {}

    fun onTranscriptionError(message: String) {}

    fun onTranscriptionMessage(message: TranscriptionMessageData) {}

    fun onTranscriptionStarted(status: TranscriptionStatus) {}

    /**
     * updatedBy is nullable, so a stop may name no participant; stoppedByError tells a stop caused
     * by an error apart from any other stop.
     */
    fun onTranscriptionStopped(updatedBy: ParticipantId?, stoppedByError: Boolean) {}
}
