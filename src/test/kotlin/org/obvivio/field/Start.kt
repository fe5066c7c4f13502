package org.obvivio.field

import android.Manifest
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.LocationManager
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.obvivio.field.data.Programme
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start: starts the service stand-in (stubs/server) and points the app at it,
 * launches MainActivity under Robolectric, as a device would, prints the text of the screen it
 * shows and writes target/screen.png. Grants nothing unless asked:
 *   -Dgrant=true  allow every permission the app asks for
 *   -Dgps=on      switch GPS on (fixes at the programme venue follow, or at -Dfix's position)
 *   -Dnet=off     take the network away (the device is online otherwise)
 *   -Dfix=LAT,LON the GPS reports this position, and again after each tap
 * and then does what a user would, when asked:
 *   -Dprogramme=SM|EPEP|UPBOCW -Duser=NAME -Dpassword=SECRET  sign in (SM unless named)
 *   -Dpin=1234    set the local PIN (typed twice) or unlock with it
 *   -Dtap=A,B     tap the controls that show these texts (or icons so described), in turn, once
 *                 enabled; "Signature" draws a stroke in the signature box; the camera and the
 *                 file picker a tap opens answer with a small photo or file; "Label=value"
 *                 types value into the text field labelled Label, once shown
 *   -Ddrill=USER  the drill service's Admin selects USER (several, comma-separated, for a group
 *                 drill) once on Live Drill Standby
 * Not part of the test run (surefire leaves it out unless -Dtest=Start names it).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1400dp")
class Start {
    @Test
    fun start(): Unit = startServices().use { services ->
        println("services: ${services.url}")
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, System.getProperty("gps") == "on")
        goOnline()
        val fix = System.getProperty("fix")?.split(",")?.map(String::toDouble)
        if (System.getProperty("gps") == "on") fix?.let { (latitude, longitude) -> gpsAtVenue(latitude, longitude) } ?: gpsAtVenue()
        System.getProperty("drill")?.let { services.drill.select(*it.split(",").toTypedArray()) }
        if (System.getProperty("grant") == "true") shadowOf(app).grantPermissions(*appPermissions)
        setOnline(System.getProperty("net") != "off")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        System.getProperty("user")?.let { user ->
            signIn(activity, Programme.valueOf(System.getProperty("programme", "SM")), user, System.getProperty("password").orEmpty())
            waitForText(activity, "PIN", 10)
        }
        System.getProperty("pin")?.let { pin ->
            enterPin(activity, pin, pin.takeIf { "Confirm PIN" in screenTexts(activity) })
            waitForText(activity, "Sign out", 5)
        }
        System.getProperty("tap")?.split(",")?.map(String::trim)?.forEach { name ->
            when {
                name == "Signature" -> sign(activity)
                "=" in name -> name.split("=", limit = 2).let { (label, value) -> waitForText(activity, label, 30); type(activity, label, value) }
                semanticsNodes(activity).any { name in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() } -> clickDescribed(activity, name)
                else -> tap(activity, name)
            }
            // The device's camera and file picker answer what the tap opened: a photo, or a small file of the kind asked for.
            shadowOf(activity).peekNextStartedActivityForResult()?.intent?.let { opened ->
                if (opened.action == MediaStore.ACTION_IMAGE_CAPTURE) cameraTakesPhoto(activity)
                else if (opened.action == Intent.ACTION_OPEN_DOCUMENT) picks(activity, file(activity, if (opened.getStringArrayExtra(Intent.EXTRA_MIME_TYPES).orEmpty().any { it.startsWith("video") }) "video.mp4" else "photo.jpg"))
            }
            fix?.let { (latitude, longitude) -> reportFix(latitude, longitude) }
            waitForText(activity, "\u0000", 1)
        }
        val texts = waitForText(activity, "\u0000", 2)
        println("---- screen ----"); texts.forEach(::println); println("----------------")
        runCatching {
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot: target/screen.png")
        }.onFailure { println("no screenshot: $it") }
    }
}

val appPermissions = arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
