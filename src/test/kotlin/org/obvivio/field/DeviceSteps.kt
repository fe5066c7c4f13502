package org.obvivio.field

import android.app.Activity
import android.app.Application
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.robolectric.Shadows.shadowOf

/** The device's network passes the system's internet check, as a phone online does. */
fun goOnline() {
    val connectivity = ApplicationProvider.getApplicationContext<Application>().getSystemService(ConnectivityManager::class.java)
    shadowOf(connectivity.getNetworkCapabilities(connectivity.activeNetwork)).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
}

/**
 * The GPS receiver at the programme venue: a fresh fix every second while GPS is on, on the main
 * looper, as the device gives it. Returns what stops it.
 */
fun gpsAtVenue(latitude: Double = 26.8870, longitude: Double = 80.9470): () -> Unit {
    val manager = ApplicationProvider.getApplicationContext<Application>().getSystemService(LocationManager::class.java)
    val handler = Handler(Looper.getMainLooper())
    var on = true
    fun fix() {
        if (!on) return
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).also {
            it.latitude = latitude
            it.longitude = longitude
            it.accuracy = 8f
            it.time = System.currentTimeMillis()
            it.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        handler.postDelayed(::fix, 1000)
    }
    fix()
    return { on = false }
}

/** The camera app opened for a photo: it writes a small JPEG where the app asked, and returns. */
fun cameraTakesPhoto(activity: Activity) {
    val camera = shadowOf(activity).nextStartedActivityForResult
    val photo = camera.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.lastPathSegment!!
    File(activity.cacheDir, "camera/$photo").outputStream().use { Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
    shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null)
}
