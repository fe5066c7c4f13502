/*
 * Forwards audio frames for one native source handle, but only while the holder still has a track.
 * Each write holds the holder's lock, so it cannot run at the same time as other code using that
 * lock.
 */
package co.torvavel

import co.torvavel.callclient.CustomAudioTrackHolder
import co.torvavel.context.CallClientSharedContext
import co.torvavel.model.customtrack.AudioFrameFormat
import co.torvavel.model.customtrack.CustomAudioFrameConsumer

internal class CustomAudioFrameSender(
    private val resources: CustomAudioTrackHolder,
    private val sourceHandle: Long
) : CustomAudioFrameConsumer() {
    /**
     * When the track is null the frame is dropped silently. The format fields are passed through
     * unchanged, and lenShorts counts samples from start.
     */
    override fun sendFrame(format: AudioFrameFormat, frame: ShortArray, start: Int, lenShorts: Int) {
        synchronized(resources.lock) {
            resources.track?.let {
                CallClientSharedContext.customAudioSourceWriteFrames(
                    sourceHandle, frame, start, lenShorts, format.bitsPerSample,
                    format.sampleRateHz, format.channelCount)
            }
        }
    }
}
