/*
 * Switches the device between call audio and normal audio, and picks the output route. The first
 * client to enter a call sets communication mode and chooses a route; when the last one leaves,
 * normal mode returns with SCO and speaker off. A device picked through setAudioDevice becomes the
 * preferred device and is reused while it stays available. Otherwise Bluetooth comes first, then a
 * wired headset, then speakerphone. A device callback registered at construction calls the
 * overridable onDevicesChanged, and onDestroy unregisters it.
 */
package co.torvavel.util

import android.content.Context
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.util.Log
import co.torvavel.CallClient
import co.torvavel.model.AudioDeviceType

internal open class DailyAudioManager(appContext: Context) {
    private val audioManager: AudioManager? = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * A set, so adding the same client twice counts it once. Mode only changes when the set goes
     * from empty to non-empty or back.
     */
    private val activeClients = HashSet<CallClient>()

    /**
     * Null means no choice has been made. setAudioDevice sets it and restoreToDefaultAudioRoute
     * clears it.
     */
    private var preferredAudioDevice: AudioDeviceType? = null

    /**
     * Additions and removals both call the same hook, and the device arrays are not passed on.
     */
    private val deviceCallback: AudioDeviceCallback = object: AudioDeviceCallback() {
        override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>?) {
            onDevicesChanged()
        }

        override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>?) {
            onDevicesChanged()
        }
    }

    init {
        audioManager?.registerAudioDeviceCallback(deviceCallback, null)
    }

    open fun onDevicesChanged() {}

    fun setBluetoothSco(enabled: Boolean) {
        // Enabling starts the SCO link before setting the flag, and disabling clears the flag
        // before stopping the link.
        if (enabled) {
            audioManager?.startBluetoothSco()
            audioManager?.isBluetoothScoOn = true
        } else {
            audioManager?.isBluetoothScoOn = false
            audioManager?.stopBluetoothSco()
        }
    }

    fun clientInActiveCall(client: CallClient) {
        // Only the first client changes the mode and route; later clients join the setup already
        // in place.
        if (activeClients.isEmpty()) {
            audioManager?.mode = AudioManager.MODE_IN_COMMUNICATION
            configureDefaultAudioRoute()
        }

        activeClients.add(client)
    }

    fun clientEndActiveCall(client: CallClient) {
        // Removing a client that is not in the set leaves the set unchanged, so audio stays as it
        // is.
        if (activeClients.isNotEmpty()) {
            activeClients.remove(client)

            if (activeClients.isEmpty()) {
                audioManager?.mode = AudioManager.MODE_NORMAL
                setBluetoothSco(false)
                audioManager?.isSpeakerphoneOn = false
            }
        }
    }

    fun configureDefaultAudioRoute() {
        val audioManager = audioManager ?: return
        // Whether a device is plugged in is judged only from the input device list.
        val devices = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS)
        val isBluetoothPlugged = devices.any { it.type in listOf(
            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO
        )}
        val isHeadSetPlugged = devices.any { it.type in listOf(
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
            AudioDeviceInfo.TYPE_WIRED_HEADSET
        )}

        // For example, if the preferred device is WIRED and the headset has been unplugged, this
        // is false and the default route below is used, while the preference stays stored.
        if (isThePreferredAudioDeviceAvailable(isBluetoothPlugged, isHeadSetPlugged)) {
            setAudioDevice(preferredAudioDevice.toString())
            return
        }

        if (isBluetoothPlugged) {
            Log.d(TAG, "configureDefaultAudioRoute, isBluetoothPlugged: $isBluetoothPlugged")
            setBluetoothSco(true)
            audioManager.isSpeakerphoneOn = false
        } else {
            Log.d(TAG, "configureDefaultAudioRoute, isHeadSetPlugged: $isHeadSetPlugged")
            setBluetoothSco(false)
            // With no headset the speaker is turned on; with a wired headset or headphones it is
            // turned off.
            audioManager.isSpeakerphoneOn = !isHeadSetPlugged
        }
    }

    fun getAudioDevice(): String {
        // With no AudioManager a descriptive string is returned instead of a device type name.
        val audioManager = audioManager ?: return "Unsupported Android version"
        // The checks run in order: the SCO flag, then speakerphone, then a wired input device, and
        // EARPIECE if none of these match.
        if (audioManager.isBluetoothScoOn) {
            return AudioDeviceType.BLUETOOTH.toString()
        } else if (audioManager.isSpeakerphoneOn) {
            return AudioDeviceType.SPEAKERPHONE.toString()
        } else {
            // if wired headset plugged return wired
            val devices = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS)
            for (deviceInfo in devices) {
                if (deviceInfo.type in listOf(
                        AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
                        AudioDeviceInfo.TYPE_WIRED_HEADSET
                    )) {
                    return AudioDeviceType.WIRED.toString()
                }
            }
            return AudioDeviceType.EARPIECE.toString()
        }
    }

    fun isThePreferredAudioDeviceAvailable(
        isBluetoothPlugged: Boolean,
        isHeadSetPlugged: Boolean
    ): Boolean {
        val isAvailable = when (preferredAudioDevice) {
            // Any other device type, meaning SPEAKERPHONE or EARPIECE, is treated as always
            // available.
            null -> false
            AudioDeviceType.WIRED -> isHeadSetPlugged
            AudioDeviceType.BLUETOOTH -> isBluetoothPlugged
            else -> true
        }
        Log.d(
            TAG,
            "isThePreferredAudioDeviceAvailable(preferredAudioDevice=$preferredAudioDevice, isAvailable=$isAvailable)"
        )
        return isAvailable
    }

    fun onDestroy() {
        audioManager?.unregisterAudioDeviceCallback(deviceCallback)
    }

    fun restoreToDefaultAudioRoute() {
        // When no preference is set this does nothing, so the current route is not recomputed.
        if (preferredAudioDevice != null) {
            preferredAudioDevice = null
            configureDefaultAudioRoute()
        }
    }

    fun setAudioDevice(deviceId: String) {
        // Options: BLUETOOTH, SPEAKERPHONE, EARPIECE, WIRED
        Log.d(TAG, "setAudioDevice(audioDeviceType=$deviceId)")
        // valueOf throws IllegalArgumentException for a name that is not an AudioDeviceType,
        // before the preference changes.
        val audioDeviceType = AudioDeviceType.valueOf(deviceId)
        preferredAudioDevice = audioDeviceType
        when (audioDeviceType) {
            AudioDeviceType.BLUETOOTH -> {
                audioManager?.isSpeakerphoneOn = false
                setBluetoothSco(true)
            }

            // WIRED and EARPIECE use the same settings, with SCO and speaker both off.
            AudioDeviceType.WIRED, AudioDeviceType.EARPIECE -> {
                setBluetoothSco(false)
                audioManager?.isSpeakerphoneOn = false
            }

            AudioDeviceType.SPEAKERPHONE -> {
                setBluetoothSco(false)
                audioManager?.isSpeakerphoneOn = true
            }

            else -> {
                Log.e(TAG, "Invalid audio device selection")
                return
            }
        }
    }

    companion object {
        private const val TAG = "DailyAudioManager"
    }
}
