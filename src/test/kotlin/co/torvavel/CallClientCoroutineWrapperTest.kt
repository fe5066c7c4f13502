package co.torvavel

import co.torvavel.model.CallState
import co.torvavel.model.MeetingToken
import co.torvavel.settings.FacingMode
import co.torvavel.settings.FacingModeUpdate
import co.torvavel.settings.CameraInputSettingsUpdate
import co.torvavel.settings.InputSettingsUpdate
import co.torvavel.settings.VideoMediaTrackSettingsUpdate
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CallClientCoroutineWrapperTest {
    @OptIn(ExperimentalCoroutinesApi::class)
    @Test
    fun suspendCallsReturnTheirResults() {
        val client = newClient()
        val calls = CallClientCoroutineWrapper(client)
        val done = MainScope().async {
            val joined = calls.join("https://calls.torvavel.co/suspend", MeetingToken("owner"))
            assertEquals("suspend", joined.success!!.callConfig.roomName)
            assertFalse(calls.setInputsEnabled(camera = false, microphone = true).isError)
            calls.updateInputs(InputSettingsUpdate(camera = CameraInputSettingsUpdate(
                settings = VideoMediaTrackSettingsUpdate(facingMode = FacingModeUpdate.environment))))
            assertTrue(calls.stopRecording().isError)
            calls.leave()
        }
        idle()
        assertFalse(done.getCompleted().isError)
        assertEquals(CallState.left, client.callState())
        assertFalse(client.inputs().camera.isEnabled)
        assertEquals(FacingMode.environment, client.inputs().camera.settings.facingMode)
        client.release()
    }
}
