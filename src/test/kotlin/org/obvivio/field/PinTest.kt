/*
 * Walks the local PIN through its life. After a password sign-in it is set, with too-short and
 * mismatched entries refused. It is stored in the vault preferences file without its digits, and
 * asked for again once the app has been away long enough.
 */
package org.obvivio.field

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.obvivio.field.data.Programme
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock

/** A new PIN is set (length and confirmation checked), kept as a salted hash, and asked again after 2 min away. */
@RunWith(RobolectricTestRunner::class)
class PinTest {
    @Test
    fun setUnlockAndRelock() = runApp { services, controller ->
        val activity = controller.get()
        val user = services.userOf(Programme.EPEP)
        signIn(activity, Programme.EPEP, user.getString("username"), user.getString("password"))
        assertShown(activity, "Set a local PIN")
        enterPin(activity, "12", "12")
        assertShown(activity, "Enter a local PIN of 4 to 6 digits.")
        enterPin(activity, "1234", "1243")
        assertShown(activity, "PINs do not match.")
        enterPin(activity, "1234", "1234")
        assertShown(activity, "Sign out")
        // Reads the vault's shared preferences XML straight from the app's data folder, so the
        // check sees what is on disk.
        val vault = File(ApplicationProvider.getApplicationContext<Application>().applicationInfo.dataDir, "shared_prefs/local_vault.xml").readText()
        assertTrue(vault, "pinHash" in vault && "salt" in vault && "1234" !in vault)

        // One minute away keeps the app open; more than two lock it.
        controller.pause().stop(); ShadowSystemClock.advanceBy(Duration.ofMinutes(1)); controller.start().resume()
        assertShown(activity, "Sign out")
        // 121 s is one second past two minutes. The 60 s above left the app open, so the lock lies
        // between the two.
        controller.pause().stop(); ShadowSystemClock.advanceBy(Duration.ofSeconds(121)); controller.start().resume()
        assertShown(activity, "Unlock")
        enterPin(activity, "4321")
        assertShown(activity, "Incorrect PIN.")
        enterPin(activity, "1234")
        assertShown(activity, "Sign out")
    }
}
