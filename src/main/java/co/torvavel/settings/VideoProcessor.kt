/*
 * Models the video post-processing choice as a closed set of three variants, each stored as a JSON
 * object whose "processor" field names the variant. toJson builds that object by hand, adding a
 * path or strength field only for the variant that carries one.
 */
package co.torvavel.settings

import co.torvavel.util.CustomJsonSerialize
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

@Serializable
@JsonClassDiscriminator("processor")
/**
 * Selects and configures visual post-processing to apply to video.
 */
sealed class VideoProcessor : Update<VideoProcessor>, CustomJsonSerialize {
    /**
     * These names act as both the serial names used for decoding and the processor values written
     * by toJson, so changing one changes both.
     */
    companion object {
        const val NAME_NONE = "none"
        const val NAME_BACKGROUND_BLUR = "background-blur"
        const val NAME_BACKGROUND_IMAGE = "background-image"
    }

    override fun toJson(): JsonObject {
        val processorType = when (this) {
            is None -> NAME_NONE
            is BackgroundBlur -> NAME_BACKGROUND_BLUR
            is BackgroundImage -> NAME_BACKGROUND_IMAGE
        }
        // listOfNotNull drops the absent field's null pair, so BackgroundBlur(0.5) yields
        // {"processor":"background-blur","strength":0.5}, while None yields only the processor
        // field.
        return JsonObject(
            listOfNotNull(
                "processor" to JsonPrimitive(processorType),
                (this as? BackgroundImage)?.let { "path" to JsonPrimitive(it.path) },
                (this as? BackgroundBlur)?.let { "strength" to JsonPrimitive(it.strength) },
            ).toMap()
        )
    }

    @Serializable
    @SerialName(NAME_NONE)
    /**
     * Applies no video processing.
     */
    object None : VideoProcessor() {
        override fun toString(): String {
            return "VideoProcessor.None"
        }

        /**
         * None is the only variant that reports disabled; both data classes report true whatever
         * their strength or path.
         */
        override val isEnabled: Boolean
            get() = false
    }

    @Serializable
    @SerialName(NAME_BACKGROUND_BLUR)
    /**
     * Blurs the video background.
     *
     * @param strength Blur intensity.
     */
    data class BackgroundBlur(
        val strength: Double,
    ) : VideoProcessor() {
        override val isEnabled: Boolean = true
    }

    @Serializable
    @SerialName(NAME_BACKGROUND_IMAGE)
    /** Replaces the video background with the image at [path]. */
    data class BackgroundImage(
        val path: String,
    ) : VideoProcessor() {
        override val isEnabled: Boolean = true
    }

    internal abstract val isEnabled: Boolean
}
