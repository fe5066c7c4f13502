/*
 * Runs one sign-in test per Programme entry. A wrong password is refused, then the right one leads
 * to the PIN choice and a stored Field session whose owner and token the service recognises.
 */
package org.obvivio.field

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.obvivio.field.data.FieldSessionStore
import org.obvivio.field.data.Programme
import org.robolectric.ParameterizedRobolectricTestRunner

/** Sign-in to each programme against the stand-in; SM gets its Field session through exchangeSm. */
@RunWith(ParameterizedRobolectricTestRunner::class)
class SignInTest(private val programme: Programme) {
    companion object {
        /**
         * The {0} pattern names each run after its programme.
         */
        @JvmStatic @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
        fun programmes() = Programme.entries.map { arrayOf<Any>(it) }
    }

    @Test
    fun wrongPasswordThenSignIn() = runApp { services, controller ->
        val activity = controller.get()
        val user = services.userOf(programme)
        signIn(activity, programme, user.getString("username"), "not-the-password")
        assertShown(activity, "Invalid user name or password.")

        signIn(activity, programme, user.getString("username"), user.getString("password"))
        assertShown(activity, "${user.getString("fullName")}, choose a PIN")
        val session = FieldSessionStore(activity).current(programme)!!
        // The owner joins the lower-cased programme name and the user id, so SM user 101 gives
        // sm-101.
        assertEquals("${programme.name.lowercase()}-${user.getInt("userId")}", session.owner)
        assertEquals(programme.name, services.fieldTokens.getValue(session.token).programme)
        // For SM, the gateway must report the same owner as the stored session.
        if (programme == Programme.SM) assertEquals(session.owner, ProgramGateway(activity).owner())
    }
}
