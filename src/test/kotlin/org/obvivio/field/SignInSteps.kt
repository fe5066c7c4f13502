package org.obvivio.field

import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.obvivio.field.data.Programme
import org.obvivio.field.data.SERVICES_PROPERTY
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import stubserver.ServiceStub

/** Starts the service stand-in and points the app's services at it, as the README start does. */
fun startServices() = ServiceStub().also { System.setProperty(SERVICES_PROPERTY, it.url) }

/** The stub user of stubs/server/services.json who works in [programme]. */
fun ServiceStub.userOf(programme: Programme): JSONObject = users().first { it.getJSONArray("programmes").getString(0) == programme.name }

/** Waits for [text] and fails, showing the screen, when it does not come. */
fun assertShown(activity: MainActivity, text: String, seconds: Int = 10): List<String> =
    waitForText(activity, text, seconds).also { texts -> assertTrue("no \"$text\" in $texts", texts.any { text in it }) }

/** On the sign-in page: picks the programme and signs in as a user types it. */
fun signIn(activity: MainActivity, programme: Programme, username: String, password: String) {
    assertShown(activity, "User name")
    click(activity, programme.name)
    type(activity, "User name", username)
    type(activity, "Password", password)
    click(activity, "Sign in")
}

/** Fills the PIN gate: the confirmation only where a new PIN is set. */
fun enterPin(activity: MainActivity, pin: String, confirm: String? = null) {
    type(activity, "PIN", pin)
    if (confirm != null) type(activity, "Confirm PIN", confirm)
    click(activity, if (confirm != null) "Save PIN" else "Unlock")
}

/** Allows the permissions, starts the app, signs the stub user in to [programme] and sets PIN 1234. */
fun launchSignedIn(services: ServiceStub, programme: Programme): ActivityController<MainActivity> {
    grantAndSwitchOnGps()
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val user = services.userOf(programme)
    signIn(controller.get(), programme, user.getString("username"), user.getString("password"))
    assertShown(controller.get(), user.getString("fullName"))
    enterPin(controller.get(), "1234", "1234")
    assertShown(controller.get(), "Sign out")
    return controller
}
