/*
 * Wraps a torvavel CallClient as a DrillCall. join checks the ticket's room address and then joins
 * with the microphone and camera off. Later calls turn inputs on, mute the microphone, flip the
 * camera or send a raised hand to the room. Most listener events run refresh, which reports the
 * participants and the microphone state through changed. After close releases the client and sends
 * changed an empty list, the closed flag makes refresh, mute, raiseHand and switchCamera return
 * early, while enable throws.
 */
package org.obvivio.field

import android.content.Context
import android.net.Uri
import co.torvavel.CallClient
import co.torvavel.CallClientCoroutineWrapper
import co.torvavel.CallClientListener
import co.torvavel.model.CallState
import co.torvavel.model.MeetingToken
import co.torvavel.model.Participant
import co.torvavel.model.ParticipantLeftReason
import co.torvavel.model.Recipient
import co.torvavel.settings.CameraInputSettingsUpdate
import co.torvavel.settings.ClientSettingsUpdate
import co.torvavel.settings.Disable
import co.torvavel.settings.FacingModeUpdate
import co.torvavel.settings.InputSettings
import co.torvavel.settings.InputSettingsUpdate
import co.torvavel.settings.MicrophoneInputSettingsUpdate
import co.torvavel.settings.VideoMediaTrackSettingsUpdate

class DailyDrillCall(
    context: Context,
    private val changed: (List<Participant>, Boolean) -> Unit
) : DrillCall {
    private val client = CallClient(context.applicationContext)
    private val async = CallClientCoroutineWrapper(client)

    private var closed = false
    override val usable: Boolean get() = !closed

    init {
        client.addListener(object : CallClientListener {
            override fun onCallStateUpdated(state: CallState) {
                // The check on closed stops the listener from running close a second time once the
                // call has already been ended locally.
                if (state == CallState.left && !closed) {
                    close()
                } else {
                    refresh()
                }
            }

            override fun onInputsUpdated(inputs: InputSettings) = refresh()

            override fun onParticipantLeft(
                participant: Participant, reason: ParticipantLeftReason
            ) = refresh()

            override fun onParticipantUpdated(participant: Participant) = refresh()

            override fun onParticipantJoined(participant: Participant) = refresh()

            // Any client error ends this call for good, and nothing here retries.
            override fun onError(message: String) = close()
        })
    }

    private fun refresh() {
        // After close the client has been released, so it must not be queried.
        if (closed) return
        val participants = client.participants()
        changed(participants.all.values.toList(), client.inputs().microphone.isEnabled)
    }

    override suspend fun join(ticket: DrillTicket) {
        val uri = Uri.parse(ticket.url)
        // Only an https URL on obvivio.torvavel.co with no user info passes, on port 443 or with
        // no port given (which gives -1); any other URL throws IllegalArgumentException before the
        // join.
        require(
            uri.scheme == "https" &&
                    uri.host == "obvivio.torvavel.co" &&
                    uri.userInfo == null &&
                    uri.port in listOf(-1, 443)
        ) { "Invalid drill room" }
        async.join(
            url = ticket.url,
            token = MeetingToken(ticket.token),
            clientSettings = ClientSettingsUpdate(
                inputSettings = InputSettingsUpdate(
                    microphone = MicrophoneInputSettingsUpdate(
                        isEnabled = Disable()
                    ), camera = CameraInputSettingsUpdate(
                        isEnabled = Disable()
                    )
                )
            )
        )
    }

    override suspend fun enable(microphone: Boolean) {
        if (closed) throw IllegalStateException("Call ended")
        // The camera is always switched on, and the microphone follows the argument.
        async.setInputsEnabled(camera = true, microphone = microphone)
        refresh()
    }

    suspend fun mute(muted: Boolean) {
        if (closed) return
        // A null camera leaves the camera as it is; mute(true) turns the microphone off.
        async.setInputsEnabled(camera = null, microphone = !muted)
        refresh()
    }

    /**
     * For example, setMicrophone(true) calls mute(false), which turns the microphone on.
     */
    suspend fun setMicrophone(enabled: Boolean) = mute(!enabled)

    /** Tells everyone in the call, by an app message to the room, that this user raises a hand. */
    suspend fun raiseHand() {
        if (closed) return
        async.sendAppMessage("{\"raiseHand\":true}", Recipient.All)
    }

    /**
     * Starts as front, so the first switch asks for the environment-facing camera.
     */
    private var front = true
    suspend fun switchCamera() {
        if (closed) return
        front = !front
        async.updateInputs(
            InputSettingsUpdate(
                camera = CameraInputSettingsUpdate(
                    settings = VideoMediaTrackSettingsUpdate(
                        facingMode = if (front) FacingModeUpdate.user else FacingModeUpdate.environment
                    )
                )
            )
        )
    }

    override fun close() {
        if (closed) return
        closed = true
        client.release()
        // Listeners get an empty room and a microphone marked off as the last update.
        changed(emptyList(), false)
    }
}
