package co.torvavel.model.customtrack

/**
 * A source of audio frames for a custom audio track: it sends its frames to the consumer it is
 * attached to, until it is detached.
 */
abstract class CustomAudioSource {
    abstract fun attachFrameConsumer(consumer: CustomAudioFrameConsumer)

    abstract fun detachFrameConsumer()
}
