package co.torvavel.settings.subscription

import co.torvavel.model.customtrack.CustomTrackName
import co.torvavel.settings.Update
import co.torvavel.util.CustomTrackNameSerializer
import co.torvavel.util.UpdateSerializer
import kotlinx.serialization.Serializable

/**
 * Update of the media subscription settings, usually created with [Builder].
 */
@Serializable
public data class MediaSubscriptionSettingsUpdate(
    @Serializable(with = UpdateSerializer::class)
    public val microphone: Update<AudioSubscriptionSettingsUpdate>? = null,
    @Serializable(with = UpdateSerializer::class)
    public val camera: Update<VideoSubscriptionSettingsUpdate>? = null,
    @Serializable(with = UpdateSerializer::class)
    public val screenAudio: Update<AudioSubscriptionSettingsUpdate>? = null,
    @Serializable(with = UpdateSerializer::class)
    public val screenVideo: Update<VideoSubscriptionSettingsUpdate>? = null,
    public val customAudio: Map<@Serializable(with = CustomTrackNameSerializer::class) CustomTrackName, AudioSubscriptionSettingsUpdate>? = null,
    public val customVideo: Map<@Serializable(with = CustomTrackNameSerializer::class) CustomTrackName, VideoSubscriptionSettingsUpdate>? = null,
) : Update<MediaSubscriptionSettingsUpdate> {
    /**
     * Builder for [MediaSubscriptionSettingsUpdate].
     */
    public class Builder() {
        /**
         * Held as Update<*> so both overloads of each setter can write to the same field: a typed
         * update, or the result of SubscriptionStateUpdate.from. Whichever overload is called last
         * wins. build restores the element type with an unchecked cast. Generics are erased, so
         * that cast checks only for Update, and a field comes out null only when it was never set.
         */
        private var microphone: Update<*>? = null
        private var camera: Update<*>? = null
        private var screenAudio: Update<*>? = null
        private var screenVideo: Update<*>? = null
        /**
         * build hands these maps over as they are. A built update therefore gets an empty map, not
         * null, when no custom track was added.
         */
        private val customAudio: HashMap<CustomTrackName, AudioSubscriptionSettingsUpdate> = HashMap()
        private val customVideo: HashMap<CustomTrackName, VideoSubscriptionSettingsUpdate> = HashMap()

        /**
         * Sets the microphone subscription state.
         *
         * @param value The microphone subscription state.
         *
         * @return The same builder instance.
         */
        @Suppress("confusing_builder_setter_overload")
        public fun withMicrophone(value: Update<AudioSubscriptionSettingsUpdate>): Builder =
            this.also { this.microphone = value }

        /**
         * Sets the microphone to the given subscription state.
         *
         * @param value The microphone subscription state.
         *
         * @return The same builder instance.
         */
        public fun withMicrophone(value: SubscriptionState): Builder =
            this.also { this.microphone = SubscriptionStateUpdate.from<AudioSubscriptionSettingsUpdate>(value) }

        /**
         * Sets the camera subscription state.
         *
         * @param value The camera subscription state.
         *
         * @return The same builder instance.
         */
        @Suppress("confusing_builder_setter_overload")
        public fun withCamera(value: Update<VideoSubscriptionSettingsUpdate>): Builder =
            this.also { this.camera = value }

        /**
         * Sets the camera to the given subscription state.
         *
         * @param value The camera subscription state.
         *
         * @return The same builder instance.
         */
        public fun withCamera(value: SubscriptionState): Builder =
            this.also { this.camera = SubscriptionStateUpdate.from<VideoSubscriptionSettingsUpdate>(value) }

        /**
         * Sets the screen Audio subscription state.
         *
         * @param value The screenAudio subscription state.
         *
         * @return The same builder instance.
         */
        @Suppress("confusing_builder_setter_overload")
        public fun withScreenAudio(value: Update<AudioSubscriptionSettingsUpdate>): Builder =
            this.also { this.screenAudio = value }

        /**
         * Sets the screenAudio to the given subscription state.
         *
         * @param value The screenAudio subscription state.
         *
         * @return The same builder instance.
         */
        public fun withScreenAudio(value: SubscriptionState): Builder =
            this.also { this.screenAudio = SubscriptionStateUpdate.from<AudioSubscriptionSettingsUpdate>(value) }

        /**
         * Sets the screen video subscription state.
         *
         * @param value The screenVideo subscription state.
         *
         * @return The same builder instance.
         */
        @Suppress("confusing_builder_setter_overload")
        public fun withScreenVideo(value: Update<VideoSubscriptionSettingsUpdate>): Builder =
            this.also { this.screenVideo = value }

        /**
         * Sets the screenVideo to the given subscription state.
         *
         * @param value The screenVideo subscription state.
         *
         * @return The same builder instance.
         */
        public fun withScreenVideo(value: SubscriptionState): Builder =
            this.also { this.screenVideo = SubscriptionStateUpdate.from<VideoSubscriptionSettingsUpdate>(value) }

        /**
         * Adds audio settings for one custom track. Calling it again with the same name replaces
         * the earlier settings for that track.
         */
        public fun withCustomAudio(name: CustomTrackName, settings: AudioSubscriptionSettingsUpdate): Builder =
            this.also { this.customAudio[name] = settings }

        /**
         * Adds video settings for one custom track. Calling it again with the same name replaces
         * the earlier settings for that track.
         */
        public fun withCustomVideo(name: CustomTrackName, settings: VideoSubscriptionSettingsUpdate): Builder =
            this.also { this.customVideo[name] = settings }

        /**
         * Builds this builder into [MediaSubscriptionSettingsUpdate].
         *
         * @return The built update.
         */
        public fun build(): MediaSubscriptionSettingsUpdate =
            MediaSubscriptionSettingsUpdate(
                microphone = microphone as? Update<AudioSubscriptionSettingsUpdate>,
                camera = camera as? Update<VideoSubscriptionSettingsUpdate>,
                screenAudio = screenAudio as? Update<AudioSubscriptionSettingsUpdate>,
                screenVideo = screenVideo as? Update<VideoSubscriptionSettingsUpdate>,
                customAudio = customAudio,
                customVideo = customVideo,
            )
    }
}
