package co.torvavel.internal.camera

import android.util.Size

/**
 * The cameras of the device, by name.
 */
internal interface CameraEnumerator {
    val deviceNames: Array<String>

    fun isFrontFacing(deviceName: String): Boolean

    fun createCapturer(
        deviceName: String,
        eventsHandler: CameraVideoCapturer.CameraEventsHandler?,
    ): CameraVideoCapturer
}

/** The largest size within the one asked for, else the smallest there is. */
internal fun captureSize(sizes: List<Size>, width: Int, height: Int): Size? =
    sizes.filter { it.width <= width && it.height <= height }.maxByOrNull { it.width * it.height }
        ?: sizes.minByOrNull { it.width * it.height }
