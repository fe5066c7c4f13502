package co.torvavel.model

import kotlinx.serialization.Serializable

/**
 * Constraint to be used when retrieving video tracks.
 */
@Serializable
data class VideoConstraints(
    val deviceId: DeviceIdConstraint? = null,

    val facingMode: FacingModeConstraint? = null,

    val frameRate: NumericConstraint<Float>? = null,

    val height: NumericConstraint<Int>? = null,

    val width: NumericConstraint<Int>? = null,

    val aspectRatio: NumericConstraint<Float>? = null,

    val torch: BooleanConstraint? = null,

    val zoomRatio: NumericConstraint<Float>? = null,

    /**
     * Video processor to apply to the track.
     */
    val dailyVideoProcessor: DailyVideoProcessorConstraint? = null,

    /**
     * Optional data for the video processor.
     */
    val dailyVideoProcessorData: String? = null,
)
