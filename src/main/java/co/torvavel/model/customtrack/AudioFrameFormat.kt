/*
 * Describes raw audio frames by bits per sample, sample rate in hertz and channel count.
 */
package co.torvavel.model.customtrack

data class AudioFrameFormat(
    val bitsPerSample: Int,
    val sampleRateHz: Int,
    val channelCount: Int,
)
