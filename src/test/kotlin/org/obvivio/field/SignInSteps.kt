package org.obvivio.field

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.obvivio.field.data.Programme
import org.obvivio.field.data.SERVICES_PROPERTY
import org.obvivio.field.data.SyncEngine
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit
import stubserver.ServiceStub

/** Starts the service stand-in and points the app's services at it, as the README start does; the device's network reaches it. */
fun startServices() = ServiceStub().also { System.setProperty(SERVICES_PROPERTY, it.url); goOnline() }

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

/** Signs the stub user in to [programme] and sets the local PIN 1234: the app shows its pages. */
fun signInWithPin(services: ServiceStub, activity: MainActivity, programme: Programme) {
    val user = services.userOf(programme)
    signIn(activity, programme, user.getString("username"), user.getString("password"))
    assertShown(activity, "${user.getString("fullName")}, choose a PIN")
    enterPin(activity, "1234", "1234")
    assertShown(activity, "Sign out")
}

/** Starts the stand-in and the app, with the permissions allowed; runs [test]; then closes both. */
fun runApp(test: (ServiceStub, ActivityController<MainActivity>) -> Unit) = startServices().use { services ->
    resumeComposeDispatcher()
    grantAndSwitchOnGps()
    freshWorkManager()
    // A sync run of the test before, still waiting on its closed service, holds the engine's lock: it ends first.
    val syncLock = SyncEngine::class.java.getDeclaredField("mutex").apply { isAccessible = true }.get(null) as Mutex
    val end = System.nanoTime() + 60_000_000_000L
    while (syncLock.isLocked && System.nanoTime() < end) Thread.sleep(100)
    // The file provider keeps the folders of the first app that used it; each test's app has its own.
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    try { test(services, controller) } finally { closeApp(controller) }
}

/**
 * Ends the app as a user leaving it would, and runs what that leaves on the main looper: work left
 * queued when Robolectric resets the looper for the next test would stall the Compose dispatcher
 * that all tests share.
 */
fun closeApp(controller: ActivityController<MainActivity>) {
    controller.pause().stop().destroy()
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
}

/** A WorkManager of this test's app: the one a test before started keeps its closed app and database. */
fun freshWorkManager() = WorkManagerImpl.setDelegate(WorkManagerImpl(ApplicationProvider.getApplicationContext(), Configuration.Builder().build()))
