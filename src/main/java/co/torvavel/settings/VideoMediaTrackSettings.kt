package co.torvavel.settings

import kotlinx.serialization.Serializable

/**
 * Concrete settings of a video media track.
 *
 * @param deviceId A `String` identifying the device used, or `null` for none.
 * @property width An observed or demanded video width.
 * @property height An observed or demanded video height.
 * @property frameRate An observed or demanded video framerate.
 * @property facingMode Indicates which way the video source faces.
 * @property zoom An observed or demanded zoom level.
 */
@Serializable
data class VideoMediaTrackSettings(
    val deviceId: String? = null,
    val width: Int,
    val height: Int,
    val frameRate: Int,
    val facingMode: FacingMode,
    val torch: Boolean,
    val zoom: Double,
    val processor: VideoProcessor? = VideoProcessor.None
)
