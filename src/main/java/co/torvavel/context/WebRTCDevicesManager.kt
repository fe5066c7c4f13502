/*
 * Builds, on each call, the list of selectable media devices. Every camera comes first, from the
 * camera2 or old camera API, followed by the audio routes: speakerphone and earpiece are always
 * listed, wired and Bluetooth only when such a device is attached.
 */
package co.torvavel.context

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import co.torvavel.internal.camera.Camera1Enumerator
import co.torvavel.internal.camera.Camera2Enumerator
import co.torvavel.model.AudioDeviceType
import co.torvavel.model.MediaDeviceInfo

/**
 * Lists the cameras and the audio routes that can be selected now.
 */
internal class WebRTCDevicesManager(private val context: Context) {
    fun enumerateDevices(): List<MediaDeviceInfo> {
        // Camera2Enumerator.isSupported decides the API, so camera names are either camera2 ids or
        // old-API indices.
        val cameras = if (Camera2Enumerator.isSupported(context)) Camera2Enumerator(context) else Camera1Enumerator()
        val cameraDevices = cameras.deviceNames.map { name ->
            val facing = if (cameras.isFrontFacing(name)) "Front" else "Back"
            MediaDeviceInfo(name, "", "videoinput", "$facing camera $name")
        }
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val types = audioManager.getDevices(AudioManager.GET_DEVICES_ALL).map { it.type }
        val routes = listOfNotNull(
            AudioDeviceType.SPEAKERPHONE,
            AudioDeviceType.EARPIECE,
            AudioDeviceType.WIRED.takeIf {
                types.any { it == AudioDeviceInfo.TYPE_WIRED_HEADSET || it == AudioDeviceInfo.TYPE_WIRED_HEADPHONES }
            },
            AudioDeviceType.BLUETOOTH.takeIf {
                // Bluetooth is listed if either an SCO or an A2DP device is present, just as wired
                // is listed for either a headset or headphones.
                types.any { it == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || it == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP }
            },
        )
        return cameraDevices + routes.map { MediaDeviceInfo(it.name, "", "audio", it.name) }
    }
}
