/*
 * Runs the live drill end to end under Robolectric against the service stub. The trainer goes on
 * standby for a class, the stub selects them, and the screen is read while real call clients for
 * the Admin and a guest join the same room. The Admin client records app messages so the raised
 * hand can be checked. After the leave, the test checks both the call and the stub's records. The
 * network and GPS fix are set before sign-in, and the stop function that gpsAtVenue returns is
 * called last.
 */
package org.obvivio.field

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import co.torvavel.CallClient
import co.torvavel.CallClientCoroutineWrapper
import co.torvavel.CallClientListener
import co.torvavel.model.MeetingToken
import co.torvavel.model.ParticipantId
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.obvivio.field.data.Programme
import org.robolectric.RobolectricTestRunner

/**
 * Standby on a chosen class, selection by the service, the call with the camera on and a tile
 * for each participant of the call core, mute and unmute, raise hand, expand and show all (also
 * when the expanded guest leaves), leave (the client released); back during standby stops it.
 */
@RunWith(RobolectricTestRunner::class)
class DrillTest {
    @Test
    fun standbyCallAndLeave() = runApp { services, controller ->
        val activity = controller.get()
        goOnline()
        val stopGps = gpsAtVenue()
        signInWithPin(services, activity, Programme.SM)
        click(activity, "Live Drill Standby")
        assertShown(activity, "Gomti Nagar Batch B")
        click(activity, "Gomti Nagar Batch B")
        click(activity, "Join Live Drill Standby")
        assertShown(activity, "On standby · waiting for Admin")
        // The stub keeps the standby request under 101, and its batchId must be the chosen
        // class's, 4102.
        assertEquals(4102, services.drill.standby[101]!!.getInt("batchId"))

        // The stub selects the signed-in trainer; the screen then has up to 30 seconds to reach
        // the call.
        services.drill.select("sm.trainer")
        var texts = assertShown(activity, "Live drill with Admin", 30)
        assertTrue(texts.toString(), "You" in texts && "Camera off" !in texts)
        // The Admin joins the same call, camera on, and hears the raised hand.
        val hands = mutableListOf<String>()
        val admin = CallClient(ApplicationProvider.getApplicationContext())
        admin.addListener(object : CallClientListener {
            override fun onAppMessage(msgData: String, from: ParticipantId) { hands += msgData }
        })
        // join suspends, so it runs unawaited on the main scope; the next assertShown waits for
        // the screen to count the Admin.
        MainScope().launch { CallClientCoroutineWrapper(admin).join(services.drill.calls[101]!!.getString("Url"), MeetingToken("admin")) }
        texts = assertShown(activity, "1 connected remotely · Microphone on")
        assertTrue(texts.toString(), "Admin" in texts && "Camera off" !in texts)

        click(activity, " Mute")
        assertShown(activity, "Microphone off")
        click(activity, " Unmute")
        assertShown(activity, "Microphone on")
        click(activity, " Raise hand")
        waitForText(activity, "\u0000", 1)
        // The raised hand reaches the other participant as an app message carrying exactly this
        // JSON body.
        assertEquals(listOf("{\"raiseHand\":true}"), hands)

        click(activity, "Expand")
        texts = assertShown(activity, "Show all")
        // Once expanded, the Admin's tile is hidden until Show all is tapped.
        assertFalse(texts.toString(), "Admin" in texts)
        click(activity, "Show all")
        assertShown(activity, "Admin")
        // A guest's tile expanded, the guest leaves: every tile shows again.
        val guest = CallClient(ApplicationProvider.getApplicationContext())
        // Joined without a token, the guest is labelled Participant on its tile.
        MainScope().launch { CallClientCoroutineWrapper(guest).join(services.drill.calls[101]!!.getString("Url")) }
        assertShown(activity, "2 connected remotely")
        val nodes = semanticsNodes(activity)
        // This finds the index of the guest's label node. The first clickable node at or after it,
        // in tree order, is taken as that tile's click action.
        val guestTile = nodes.indexOfFirst { it.config.getOrNull(SemanticsProperties.Text)?.map(AnnotatedString::text) == listOf("Participant") }
        nodes.drop(guestTile).first { SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action!!.invoke()
        assertShown(activity, "Show all")
        guest.leave()
        texts = assertShown(activity, "1 connected remotely")
        // Once the expanded guest leaves, the view falls back to all tiles and Expand is offered
        // again.
        assertTrue(texts.toString(), "Admin" in texts && "You" in texts && "Expand" in texts)
        guest.release()

        click(activity, "Leave drill and stop standby")
        texts = assertShown(activity, "Join Live Drill Standby")
        assertTrue(texts.toString(), "Standby ended" in texts)
        waitForText(activity, "\u0000", 1)
        // The Admin client sees only itself, so the app's client has left the call.
        assertEquals(1, admin.participants().all.size)
        // Leaving also clears the stub's standby and call records.
        assertTrue(services.drill.standby.isEmpty() && services.drill.calls.isEmpty())

        // Back during standby ends it and stays on the page.
        click(activity, "Join Live Drill Standby")
        assertShown(activity, "On standby · waiting for Admin")
        // System back during standby ends it without leaving the page.
        activity.onBackPressedDispatcher.onBackPressed()
        texts = assertShown(activity, "Join Live Drill Standby")
        assertTrue(texts.toString(), "Standby ended" in texts)
        admin.release()
        stopGps()
    }
}
