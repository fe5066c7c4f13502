package co.torvavel.context

import android.content.Context
import co.torvavel.CallClient
import co.torvavel.util.DailyAudioManager
import co.torvavel.webrtc.AudioSource
import co.torvavel.webrtc.PeerConnectionFactory
import co.torvavel.webrtc.VideoSource

/**
 * What the call clients and video views of a process share: the media factory, the audio route
 * and the devices. It is set up by the first client and torn down when the last one is released.
 */
internal object CallClientSharedContext {
    /**
     * Told of the camera, device and screen share events of the shared context.
     */
    interface Client {
        fun onCameraDisconnected() {}

        fun onCameraInitError(message: String) {}

        fun onDevicesChanged() {}

        fun onScreenShareError(message: String) {}

        fun onScreenShareStopped() {}
    }

    private val clients = LinkedHashSet<Client>()

    @Volatile
    var peerConnectionFactory: PeerConnectionFactory? = null
        private set

    @Volatile
    var audioManager: DailyAudioManager? = null
        private set

    @Volatile
    var webRTCDevicesManager: WebRTCDevicesManager? = null
        private set

    /**
     * Registers a client. A call client also gets the audio route set up, which video views do
     * without.
     */
    @Synchronized
    fun initCallClientSharedContext(client: Client, context: Context, isCallClient: Boolean) {
        val appContext = context.applicationContext
        if (peerConnectionFactory == null) {
            peerConnectionFactory = PeerConnectionFactory.builder()
                .setVideoEncoderFactory(CallClient.createVideoEncoderFactory())
                .setVideoDecoderFactory(CallClient.createVideoDecoderFactory())
                .createPeerConnectionFactory()
        }
        // Devices are listed in the context of the latest client, as media is got in it.
        webRTCDevicesManager = WebRTCDevicesManager(appContext)
        if (isCallClient && audioManager == null) {
            audioManager = object : DailyAudioManager(appContext) {
                override fun onDevicesChanged() = forEachClient { it.onDevicesChanged() }
            }
        }
        clients.add(client)
    }

    /**
     * Unregisters a client. Once none is left, onRelease runs and the shared objects go.
     */
    @Synchronized
    fun releaseCallClientSharedContext(client: Client, onRelease: () -> Unit = {}) {
        if (!clients.remove(client) || clients.isNotEmpty()) return
        onRelease()
        audioManager?.onDestroy()
        audioManager = null
        peerConnectionFactory?.dispose()
        peerConnectionFactory = null
        webRTCDevicesManager = null
    }

    private fun forEachClient(action: (Client) -> Unit) = synchronized(this) { clients.toList() }.forEach(action)

    fun notifyCameraDisconnected() = forEachClient { it.onCameraDisconnected() }

    fun notifyCameraInitError(message: String) = forEachClient { it.onCameraInitError(message) }

    fun notifyScreenShareError(message: String) = forEachClient { it.onScreenShareError(message) }

    fun notifyScreenShareStopped() = forEachClient { it.onScreenShareStopped() }

    /** A native audio source that custom audio frames are written to; its handle. */
    fun createCustomAudioSource(): Long = nativeCreateAudioSource()

    fun getCustomAudioTrackPtr(audioSource: AudioSource): Long = nativeCreateAudioTrack(audioSource)

    fun getCustomVideoTrackPtr(videoSource: VideoSource): Long = nativeCreateVideoTrack(videoSource)

    fun customAudioSourceWriteFrames(
        sourceHandle: Long,
        frame: ShortArray,
        start: Int,
        lenShorts: Int,
        bitsPerSample: Int,
        sampleRateHz: Int,
        channelCount: Int,
    ) = nativeWriteAudioFrames(sourceHandle, frame, start, lenShorts, bitsPerSample, sampleRateHz, channelCount)

    /** The pointer of the track with this id, held until releaseTrackPointer; null if none. */
    fun getRetainedTrackPointer(trackId: String): Long? = nativeRetainTrack(trackId).takeIf { it != 0L }

    fun releaseTrackPointer(pointer: Long) = nativeReleaseTrack(pointer)
}
