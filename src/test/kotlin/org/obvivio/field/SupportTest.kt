/*
 * Drives one signed-in session through the support screens, and each step relies on what the
 * earlier steps did. It pages the ticket list and opens a ticket thread whose older log entries
 * load on demand. It then sends a reply and creates a new ticket that carries a screenshot. The
 * service double `services.support` confirms that the new ticket synced with its file's bytes. An
 * abandoned draft is dropped. Finally the network is marked unvalidated so the history must come
 * from the copy saved on the device, which by then has to include the new ticket.
 */
package org.obvivio.field

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.obvivio.field.data.Programme
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The floating avatar opens Support History with the service's tickets; more tickets, a ticket
 * and its older log entries; a reply and a new ticket with a screenshot, back with and without
 * unsaved text, an empty subject refused; after sync the service has both; offline from the saved copy.
 */
@RunWith(RobolectricTestRunner::class)
class SupportTest {
    @Test
    fun ticketsRepliesAndOffline() = runApp { services, controller ->
        val activity = controller.get()
        signInWithPin(services, activity, Programme.SM)
        click(activity, "Dashboard")
        click(activity, "Support")
        // The first page shows the GPS ticket without the photos ticket, so the later check proves
        // that "Load more" appended a page rather than the ticket being there from the start.
        var texts = assertShown(activity, "GPS not accepted at venue")
        assertFalse(texts.toString(), "Cannot upload class photos" in texts)
        click(activity, "Load more")
        assertShown(activity, "Cannot upload class photos")

        click(activity, "GPS not accepted at venue")
        // The thread opens with its latest entry only; the first message shows up only after "Load
        // older messages".
        texts = assertShown(activity, "That worked, thank you.")
        assertFalse(texts.toString(), "Start class says I am not at the venue." in texts)
        click(activity, "Load older messages")
        assertShown(activity, "Start class says I am not at the venue.")
        type(activity, "Reply", "Fixed for good, please close it.")
        click(activity, "Back to history")
        // Unsaved reply text makes "Back to history" ask before leaving; "Keep editing" keeps the
        // text, so the following "Send reply" has something to send.
        assertShown(activity, "Discard it?")
        click(activity, "Keep editing")
        click(activity, "Send reply")
        assertShown(activity, "Reply saved. It will sync automatically.")
        click(activity, "Back to history")
        assertShown(activity, "New ticket")

        click(activity, "New ticket")
        type(activity, "Message", "The app closes when I open it.")
        click(activity, "Send ticket")
        // With a message but no subject the ticket is refused; typing only the subject afterwards
        // is enough, so the message text stays in place.
        assertShown(activity, "Enter a subject and message.")
        type(activity, "Subject", "App closes on start")
        // Five bytes are written so the label can be checked as "5 bytes" and the uploaded copy
        // compared byte for byte.
        val screenshot = File(activity.cacheDir, "crash.png").apply { writeBytes(byteArrayOf(1, 2, 3, 4, 5)) }
        click(activity, "Add screenshot")
        // "Add screenshot" starts an activity for a result; the test answers that pending request
        // with RESULT_OK and a file Uri, so no picker really runs.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(screenshot)))
        assertShown(activity, "Screenshot: crash.png (5 bytes)")
        click(activity, "Send ticket")
        assertShown(activity, "Ticket saved. It will sync automatically.")
        // Synced in the background: the service lists it, with the screenshot's bytes kept.
        assertShown(activity, "#18 · Open")
        // `single()` also requires that exactly one file reached the service.
        assertArrayEquals(screenshot.readBytes(), services.support.files.values.single())

        click(activity, "New ticket")
        type(activity, "Subject", "Draft to drop")
        click(activity, "Back to history")
        // A draft holding only a subject still prompts on leaving; "Discard" drops it, so it must
        // not appear in the list.
        click(activity, "Discard")
        texts = assertShown(activity, "Load more")
        assertFalse(texts.toString(), "Draft to drop" in texts)
        click(activity, "App closes on start")
        assertShown(activity, "Screenshot: crash.png")
        click(activity, "Back to history")
        assertShown(activity, "GPS not accepted at venue")
        click(activity, "GPS not accepted at venue")
        texts = assertShown(activity, "Fixed for good, please close it.")
        assertFalse(texts.toString(), "Your reply" in texts)

        // Offline: the history as last saved.
        val connectivity = activity.getSystemService(ConnectivityManager::class.java)
        // Removing the VALIDATED capability from the active network is what makes the app treat
        // itself as offline here.
        shadowOf(connectivity.getNetworkCapabilities(connectivity.activeNetwork)).removeCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        click(activity, "Home")
        click(activity, "Support History")
        texts = assertShown(activity, "Showing the copy saved")
        assertTrue(texts.toString(), "App closes on start" in texts)
    }
}
