package org.obvivio.field

import android.Manifest
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.LocationManager
import androidx.test.core.app.ApplicationProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start: launches MainActivity under Robolectric, as a device would, prints the text
 * of the screen it shows and writes target/screen.png. Grants nothing unless asked:
 *   -Dgrant=true  allow every permission the app asks for
 *   -Dgps=on      switch GPS on
 * Not part of the test run (surefire leaves it out unless -Dtest=Start names it).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, System.getProperty("gps") == "on")
        if (System.getProperty("grant") == "true") shadowOf(app).grantPermissions(*appPermissions)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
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
