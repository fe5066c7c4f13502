package co.torvavel

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import co.torvavel.model.CallState
import co.torvavel.model.MeetingToken
import co.torvavel.model.Participant
import co.torvavel.model.recording.RecordingStatus
import co.torvavel.model.streaming.StreamId
import co.torvavel.settings.InputSettings
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The README's example of the video-call library: joins a call of the stand-in core, turns the
 * camera off and on, records, leaves and releases, printing the callbacks it gets. Not part of the
 * test run (surefire leaves it out unless -Dtest=CallExample names it).
 */
@RunWith(RobolectricTestRunner::class)
class CallExample {
    @Test
    fun example() {
        val client = CallClient(ApplicationProvider.getApplicationContext())
        client.addListener(object : CallClientListener {
            override fun onCallStateUpdated(state: CallState) = println("call state: $state")
            override fun onParticipantJoined(participant: Participant) = println("joined: ${participant.id}")
            override fun onInputsUpdated(inputSettings: InputSettings) = println("camera on: ${inputSettings.camera.isEnabled}")
            override fun onRecordingStarted(status: RecordingStatus) = println("recording: ${status.streamId}")
            override fun onRecordingStopped(streamId: StreamId) = println("recording stopped: $streamId")
            override fun onError(message: String) = println("error: $message")
        })
        val calls = CallClientCoroutineWrapper(client)
        MainScope().launch {
            calls.join("https://calls.torvavel.co/example", MeetingToken("example-token"))
            calls.setInputsEnabled(camera = false)
            calls.setInputsEnabled(camera = true)
            val recording = calls.startRecording().success
            calls.stopRecording(recording)
            calls.leave()
            client.release()
        }
        // On a device the main looper runs by itself; here it runs what the client posted to it.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
