/*
 * Signs in to SM and checks that the home screen lists every title in smMenuItems plus the class
 * card heading. It then opens pages through tiles, returning Home between them.
 */
package org.obvivio.field

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.obvivio.field.data.Programme
import org.robolectric.RobolectricTestRunner

/** SM home shows the eight tiles and the dashboard; tiles and cards open their pages by title. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @Test
    fun tilesAndDashboardNavigate() = runApp { services, controller ->
        val activity = controller.get()
        signInWithPin(services, activity, Programme.SM)
        val home = screenTexts(activity)
        (smMenuItems.map { it.title } + "Running and scheduled classes").forEach { assertTrue(it, it in home) }

        click(activity, "Live Class")
        assertShown(activity, "Class Overview")
        click(activity, "Home")
        click(activity, "Payment Ledger")
        assertShown(activity, "LED-2026-0412")
        click(activity, "Home")
        click(activity, "Dashboard")
        // assertShown returns the screen's texts, which are reused to check what is absent.
        val dashboard = assertShown(activity, "Payment Ledger")
        // The dashboard shows the ledger but not a Program Locations section.
        assertFalse("Program Locations" in dashboard)
    }
}
