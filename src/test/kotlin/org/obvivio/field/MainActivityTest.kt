/*
 * Checks the permission gate on a fresh launch. With nothing allowed and GPS off, it lists the
 * five needs and hides sign-in. Once grantAndSwitchOnGps allows everything and switches GPS on,
 * sign-in replaces the gate in the same activity. runApp calls the same helper before its tests.
 */
package org.obvivio.field

import android.app.Application
import android.location.LocationManager
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun permissionGateThenSignIn() {
        val gps = ApplicationProvider.getApplicationContext<Application>().getSystemService(LocationManager::class.java)
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        // This test builds its activity without runApp, so it frees the Compose dispatcher itself
        // first.
        resumeComposeDispatcher()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        ShadowLooper.idleMainLooper()
        val gate = screenTexts(activity)
        assertTrue(gate.toString(), "Permissions required" in gate)
        listOf("Camera", "Microphone", "Precise location", "Notifications", "GPS switched on").forEach { assertTrue(it, it in gate) }
        assertFalse("Sign in" in gate)

        grantAndSwitchOnGps()
        // The wait gives the open gate time to see the granted permissions and GPS without a
        // relaunch.
        val signIn = waitForText(activity, "Sign in")
        assertTrue(signIn.toString(), "Sign in" in signIn && "Permissions required" !in signIn)
        closeApp(controller)
    }
}

/** What a user does on the device: allow every permission the gate asks for and switch GPS on. */
fun grantAndSwitchOnGps() {
    val app = ApplicationProvider.getApplicationContext<Application>()
    shadowOf(app).grantPermissions(*appPermissions)
    shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
}
