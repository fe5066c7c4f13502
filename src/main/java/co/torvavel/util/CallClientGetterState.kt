/*
 * Construction reads devices, network stats, inputs, publishing settings and participants from the
 * native client once; the other fields start at fixed defaults. From then on each on… method
 * overwrites its field with the event's value, with no merging. Participants are kept as the local
 * one plus an insertion-ordered map of everyone by id, and participants() hands out a copy of that
 * map.
 */
package co.torvavel.util

import co.torvavel.CallClient
import co.torvavel.model.AvailableDevices
import co.torvavel.model.CallConfiguration
import co.torvavel.model.CallState
import co.torvavel.model.NetworkStats
import co.torvavel.model.Participant
import co.torvavel.model.ParticipantCounts
import co.torvavel.model.ParticipantId
import co.torvavel.model.Participants
import co.torvavel.settings.InputSettings
import co.torvavel.settings.PublishingSettings
import co.torvavel.settings.subscription.MediaSubscriptionSettings
import co.torvavel.settings.subscription.SubscriptionProfile
import co.torvavel.settings.subscription.SubscriptionSettings

/**
 * The client's state as the getters read it: first read from the native client, then kept up to
 * date by the events.
 */
internal class CallClientGetterState(client: CallClient) {
    var activeSpeaker: Participant? = null
    /**
     * Read from the native client once, when constructed; afterwards only
     * onAvailableDevicesUpdated replaces it.
     */
    var availableDevices: AvailableDevices = client.availableDevicesNative()
    var callConfiguration: CallConfiguration? = null
    /**
     * Starts at initialized whatever the native state is, until the first onCallStateUpdated
     * arrives.
     */
    var callState: CallState = CallState.initialized
    var networkStats: NetworkStats? = client.getNetworkStatsNative()
    var inputs: InputSettings = client.inputsNative()
    var localAudioLevel: Float = 0f
    var participantCounts: ParticipantCounts = ParticipantCounts(0, 0)
    var publishing: PublishingSettings = client.publishingNative()
    var participantsAudioLevel: Map<ParticipantId, Float> = emptyMap()
    var subscriptionProfiles: Map<SubscriptionProfile, MediaSubscriptionSettings> = emptyMap()
    var subscriptions: Map<ParticipantId, SubscriptionSettings> = emptyMap()

    /**
     * One native read supplies both the local participant and the full map, so the two start from
     * the same snapshot.
     */
    private val initialParticipants = client.participantsNative()
    private var local: Participant = initialParticipants.local
    /**
     * Copied into a LinkedHashMap: a new id is appended at the end, while an update to a known id
     * keeps its place.
     */
    private val all = LinkedHashMap(initialParticipants.all)

    /**
     * toMap copies, so a result already handed out does not change with later events.
     */
    fun participants() = Participants(local, all.toMap())

    fun onActiveSpeakerChanged(participant: Participant?) {
        activeSpeaker = participant
    }

    fun onAvailableDevicesUpdated(availableDevices: AvailableDevices) {
        this.availableDevices = availableDevices
    }

    /**
     * The configuration is replaced along with the state, so a null configuration clears the
     * previous one.
     */
    fun onCallStateUpdated(state: CallState, callConfiguration: CallConfiguration?) {
        callState = state
        this.callConfiguration = callConfiguration
    }

    fun onInputsUpdated(inputSettings: InputSettings) {
        inputs = inputSettings
    }

    fun onLocalAudioLevel(audioLevel: Float) {
        localAudioLevel = audioLevel
    }

    fun onNetworkStatsUpdated(newNetworkStats: NetworkStats) {
        networkStats = newNetworkStats
    }

    fun onParticipantCountsUpdated(newParticipantCounts: ParticipantCounts) {
        participantCounts = newParticipantCounts
    }

    /**
     * A join is handled as an update: both insert or replace the participant by id.
     */
    fun onParticipantJoined(participant: Participant) = onParticipantUpdated(participant)

    /**
     * After a local update the local participant is stored both in local and under its id in all.
     */
    fun onParticipantUpdated(participant: Participant) {
        if (participant.info.isLocal) {
            local = participant
        }
        all[participant.id] = participant
    }

    /**
     * Clears activeSpeaker when it has the leaving id, so the getter stops returning a participant
     * already removed from all.
     */
    fun onParticipantLeft(participant: Participant) {
        all.remove(participant.id)
        if (activeSpeaker?.id == participant.id) {
            activeSpeaker = null
        }
    }

    fun onPublishingUpdated(publishingSettings: PublishingSettings) {
        publishing = publishingSettings
    }

    fun onRemoteParticipantsAudioLevel(participantsAudioLevel: Map<ParticipantId, Float>) {
        this.participantsAudioLevel = participantsAudioLevel
    }

    fun onSubscriptionProfilesUpdated(subscriptionProfileSettings: Map<SubscriptionProfile, MediaSubscriptionSettings>) {
        subscriptionProfiles = subscriptionProfileSettings
    }

    fun onSubscriptionsUpdated(subscriptionSettings: Map<ParticipantId, SubscriptionSettings>) {
        subscriptions = subscriptionSettings
    }
}
