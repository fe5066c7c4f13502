/*
 * Gathers what a field submission needs: a validated-network check, a live GPS fix and a
 * size-limited JPEG data URI from a photo file. Each fix carries a wall-clock stamp set when it is
 * accepted, and requireFresh later checks that stamp against a two-minute window. Each function
 * has an extension twin that just delegates.
 */
package org.obvivio.field

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import androidx.core.content.ContextCompat
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import org.obvivio.field.data.CaptureFix

/**
 * Returns true only when the active network reports NET_CAPABILITY_VALIDATED; no active network
 * yields null capabilities and so false.
 */
fun isOnline(context: Context): Boolean {
    val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val capabilities = manager.getNetworkCapabilities(manager.activeNetwork)
    return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
}

/**
 * JvmName avoids a clash, since each extension and its top-level twin compile to the same static
 * signature.
 */
@JvmName("isOnlineExtension")
fun Context.isOnline(): Boolean = isOnline(this)

@JvmName("captureGpsExtension")
suspend fun Context.captureGps(): CaptureFix = captureGps(this)

/**
 * Throws at once without fine-location permission or with GPS off; after 30 s withTimeout cancels,
 * and invokeOnCancellation unregisters the listener.
 */
suspend fun captureGps(context: Context): CaptureFix {
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
        throw IllegalArgumentException("Allow precise location access first.")
    }
    val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
        throw IllegalArgumentException("Turn on device GPS.")
    }
    return withTimeout(30_000) {
        suspendCancellableCoroutine { continuation ->
            val listener = object : LocationListener {
                override fun onLocationChanged(location: Location) {
                    // Late callbacks after a timeout or an earlier resume are dropped, since
                    // resuming twice would throw.
                    if (!continuation.isActive) return
                    if (location.isFromMockProvider) {
                        manager.removeUpdates(this)
                        continuation.resumeWithException(IllegalStateException("Mock locations are not accepted."))
                        return
                    }
                    // Elapsed realtime on both sides ignores clock changes: a fix from 90 s ago
                    // passes, while a cached fix from 3 minutes ago is skipped.
                    val ageNanos = SystemClock.elapsedRealtimeNanos() - location.elapsedRealtimeNanos
                    // Accept only fixes within 100 m and no older than two minutes
                    if (!location.hasAccuracy() || location.accuracy !in 0f..100f || ageNanos !in 0..120_000_000_000L) return
                    manager.removeUpdates(this)
                    continuation.resume(CaptureFix(location.latitude, location.longitude, location.accuracy, System.currentTimeMillis()))
                }
                override fun onProviderEnabled(provider: String) = Unit
                override fun onProviderDisabled(provider: String) = Unit
                override fun onStatusChanged(provider: String, status: Int, extras: Bundle?) = Unit
            }
            continuation.invokeOnCancellation { manager.removeUpdates(listener) }
            try {
                manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0f, listener, Looper.getMainLooper())
            } catch (exception: Exception) {
                manager.removeUpdates(listener)
                if (continuation.isActive) continuation.resumeWithException(exception)
            }
        }
    }
}

/**
 * Needs a fix stamped 0 to 120,000 ms ago with accuracy of at most 100 m; a fix 121 s old throws.
 */
fun requireFresh(fix: CaptureFix?): CaptureFix =
    if (fix != null && (System.currentTimeMillis() - fix.capturedAt) in 0..120_000L && fix.accuracy <= 100f) fix
    else throw IllegalArgumentException("Capture a fresh GPS fix before submitting.")

@JvmName("requireFreshExtension")
fun CaptureFix?.requireFresh(): CaptureFix = requireFresh(this)

@JvmName("compressedPhotoExtension")
fun File.compressedPhoto(): String = compressedPhoto(this)

fun compressedPhoto(file: File): String {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(file.path, bounds)
    var sample = 1
    // A 4000x3000 photo stops at sample 4 and decodes near 1000x750; unreadable bounds leave
    // sample at 1, and the decode below throws.
    while (bounds.outWidth / sample > 1600 || bounds.outHeight / sample > 1600) sample *= 2
    val decodeOptions = BitmapFactory.Options().apply { inSampleSize = sample }
    val original = BitmapFactory.decodeFile(file.path, decodeOptions)
        ?: throw IllegalStateException("Could not read the captured photo.")
    // Never enlarges: a 1500x1000 decode scales by 1000/1500 to 1000x666.
    val scale = minOf(1f, 1000f / maxOf(original.width, original.height))
    val bitmap = Bitmap.createScaledBitmap(original, (original.width * scale).toInt(), (original.height * scale).toInt(), true)
    val output = ByteArrayOutputStream()
    bitmap.compress(Bitmap.CompressFormat.JPEG, 78, output)
    val bytes = output.toByteArray()
    // createScaledBitmap may return the source itself when the size is unchanged, so this check
    // avoids recycling it twice.
    if (bitmap !== original) bitmap.recycle()
    original.recycle()
    // The 900,000-byte limit applies to the JPEG bytes, before Base64 adds about a third.
    if (bytes.size > 900_000) throw IllegalArgumentException("The photo is too large. Retake it.")
    return "data:image/jpeg;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)
}
