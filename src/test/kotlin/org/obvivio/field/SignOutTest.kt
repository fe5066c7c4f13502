/*
 * Signs an SM user in with a PIN and signs out. It then checks the screen, both of the service's
 * token maps, and that the stored session's token is refused. Signing in again asks for the PIN
 * already set rather than a new one.
 */
package org.obvivio.field

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.obvivio.field.data.FieldApiClient
import org.obvivio.field.data.FieldApiException
import org.obvivio.field.data.FieldSessionStore
import org.obvivio.field.data.Programme
import org.robolectric.RobolectricTestRunner

/** Sign-out returns to sign-in with RunLogout's message; the service no longer takes the old token. */
@RunWith(RobolectricTestRunner::class)
class SignOutTest {
    @Test
    fun signOut() = runApp { services, controller ->
        val activity = controller.get()
        signInWithPin(services, activity, Programme.SM)
        // The session is read before sign-out so that its token can be replayed afterwards.
        val session = FieldSessionStore(activity).current(Programme.SM)!!
        click(activity, "Sign out")
        val texts = assertShown(activity, "Signed out on this device. Offline records remain securely stored for this account.")
        assertTrue(texts.toString(), "User name" in texts)
        assertTrue(services.legacyTokens.isEmpty() && services.fieldTokens.isEmpty())
        val refused = assertThrows(FieldApiException::class.java) { FieldApiClient(activity).call(Programme.SM, "logout", JSONObject(), session) }
        // The service answers the old token with 401, carried as the exception's status.
        assertEquals(401, refused.status)

        // Signing in again meets the PIN gate, which now asks for this account's PIN.
        val user = services.userOf(Programme.SM)
        signIn(activity, Programme.SM, user.getString("username"), user.getString("password"))
        assertShown(activity, "Enter the local PIN of ${user.getString("fullName")}.")
    }
}
