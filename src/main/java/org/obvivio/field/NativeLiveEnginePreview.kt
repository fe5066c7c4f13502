/*
 * Grabs one preview frame from a renderer as a Bitmap and encodes it as a Base64 JPEG string; the
 * encoder recycles the bitmap, so it must not be used afterwards.
 */
package org.obvivio.field

import android.graphics.Bitmap
import android.util.Base64
import java.io.ByteArrayOutputStream
import kotlin.coroutines.resume
import kotlin.io.use
import kotlinx.coroutines.suspendCancellableCoroutine
import org.webrtc.EglRenderer
import org.webrtc.SurfaceViewRenderer

internal suspend fun SurfaceViewRenderer.awaitPreviewBitmap(): Bitmap = suspendCancellableCoroutine { continuation ->
    // A frame that arrives after cancellation is nobody's to keep, so it is recycled here.
    val listener = EglRenderer.FrameListener { bitmap ->
        if (continuation.isActive) continuation.resume(bitmap) else bitmap.recycle()
    }
    continuation.invokeOnCancellation { removeFrameListener(listener) }
    // The 0.5 scale delivers the frame at half the renderer's size.
    addFrameListener(listener, 0.5f)
}

internal fun Bitmap.encodeJpegBase64(): String = try {
    ByteArrayOutputStream().use { stream ->
        compress(Bitmap.CompressFormat.JPEG, 58, stream)
        // NO_WRAP keeps the Base64 output on a single line with no line breaks.
        Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP)
    }
} finally {
    recycle()
}
