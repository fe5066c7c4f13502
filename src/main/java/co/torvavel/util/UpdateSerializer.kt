/*
 * Converts settings updates to and from JSON for kotlinx.serialization by wrapping the serializer
 * of a concrete update type T. When encoding, it checks the runtime value: marker updates become
 * fixed strings or booleans, and single-value updates become bare primitives. Enum constants
 * become lowercase strings, and structured updates go through their own serializer or one looked
 * up by class. When decoding, it first checks whether T is StateBoolean; for JSON it then inspects
 * the element. Non-primitives and unrecognised primitives go to the wrapped serializer, and other
 * primitives become marker or single-value updates, chosen by the wrapped serializer's serial
 * name.
 */
package co.torvavel.util

import co.torvavel.settings.AudioMediaTrackSettingsUpdate
import co.torvavel.settings.AudioSendQuality
import co.torvavel.settings.AudioSendSettingsUpdate
import co.torvavel.settings.BitRate
import co.torvavel.settings.CameraInputSettingsUpdate
import co.torvavel.settings.CameraPublishingSettingsUpdate
import co.torvavel.settings.ChannelConfigUpdate
import co.torvavel.settings.Device
import co.torvavel.settings.Disable
import co.torvavel.settings.Enable
import co.torvavel.settings.FacingModeUpdate
import co.torvavel.settings.FrameRate
import co.torvavel.settings.FromDefaults
import co.torvavel.settings.Height
import co.torvavel.settings.InputSettingsUpdate
import co.torvavel.settings.MicrophoneInputSettingsUpdate
import co.torvavel.settings.MicrophonePublishingSettingsUpdate
import co.torvavel.settings.PublishingSettingsUpdate
import co.torvavel.settings.Scale
import co.torvavel.settings.StateBoolean
import co.torvavel.settings.Torch
import co.torvavel.settings.Update
import co.torvavel.settings.VideoEncodingSettingsUpdate
import co.torvavel.settings.VideoEncodingsSettingsUpdate
import co.torvavel.settings.VideoMaxQualityUpdate
import co.torvavel.settings.VideoMediaTrackSettingsUpdate
import co.torvavel.settings.VideoSendSettingsUpdate
import co.torvavel.settings.Width
import co.torvavel.settings.ZoomRatio
import co.torvavel.settings.subscription.Staged
import co.torvavel.settings.subscription.Subscribed
import co.torvavel.settings.subscription.Unsubscribed

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.PolymorphicSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.double
import kotlinx.serialization.json.float
import kotlinx.serialization.json.int
import kotlinx.serialization.serializerOrNull

// Updates consist of a set of constant disambiguation types (fromDefaults, enable/disable, subscription states),
// enum values and classes wrapping a single value. Disambiguation types and enums are sent as Json strings or
// booleans, single-value updates as inline primitives, eg: {"width": 1280}, and everything else through the
// serializer of its own type.
class UpdateSerializer<T : Update<T>>(
    val dataSerializer: KSerializer<T>
) : KSerializer<Update<T>?> {
    /**
     * The descriptor is borrowed from the wrapped serializer, so it describes T's own shape even
     * when a bare primitive or string is actually written.
     */
    override val descriptor: SerialDescriptor
        get() = dataSerializer.descriptor

    /**
     * Never returns null, even though the declared serializer type allows null; a null value is
     * only handled on the encoding side.
     */
    override fun deserialize(decoder: Decoder): Update<T> {
        // StateBoolean updates are encoded as a plain boolean.
        if (dataSerializer is PolymorphicSerializer<*> && dataSerializer.baseClass == StateBoolean::class) {
            // For a StateBoolean the whole value is one boolean: true decodes to Enable and false
            // to Disable, mirroring the Enable and Disable branches in serialize.
            return if (decoder.decodeBoolean()) Enable<T>() as Update<T> else Disable<T>() as Update<T>
        }
        // Only the JSON path below recognises the string and primitive shortcuts; any other
        // decoder reads the value purely through the wrapped serializer.
        if (decoder !is JsonDecoder) {
            // Fallback for non-Json decoders.
            return decoder.decodeSerializableValue(dataSerializer) as Update<T>
        }
        // A non-primitive element is decoded with the data serializer; a primitive is either a
        // disambiguation type or the value of a single-value update.
        return when (val element = decoder.decodeJsonElement()) {
            // Objects and arrays are decoded by the wrapped serializer through the decoder's own
            // Json instance, so that instance's configuration also applies to nested values.
            !is JsonPrimitive -> decoder.json.decodeFromJsonElement(dataSerializer, element)
            else -> {
                // This check comes before the type dispatch, so "fromDefaults" is accepted for
                // every T, whatever the wrapped serializer is.
                if (element.isString && element.content == "fromDefaults") {
                    return FromDefaults<T>() as Update<T>
                }
                // T is erased at runtime, so the wrapped serializer's serial name is the only
                // thing that tells which single-value class to build from the primitive.
                val dataSerialName = dataSerializer.descriptor.serialName
                // The inner when yields either a ready update or null; null means the primitive
                // matched no known form and is passed on to the wrapped serializer.
                when (val update: Update<*>? = when (dataSerialName) {
                    // Device takes the raw content, so a JSON number such as 5 also becomes the id
                    // "5".
                    Device.serializer().descriptor.serialName -> Device(element.content)
                    // For example, when T is Width, the element 1280 in {"width": 1280} becomes
                    // Width(1280); content that is not an integer makes element.int throw.
                    Width.serializer().descriptor.serialName -> Width(element.int)
                    Height.serializer().descriptor.serialName -> Height(element.int)
                    BitRate.serializer().descriptor.serialName -> BitRate(element.int)
                    FrameRate.serializer().descriptor.serialName -> FrameRate(element.int)
                    Scale.serializer().descriptor.serialName -> Scale(element.float)
                    ZoomRatio.serializer().descriptor.serialName -> ZoomRatio(element.double)
                    // element.boolean throws unless the content is a JSON boolean literal.
                    Torch.serializer().descriptor.serialName -> Torch(element.boolean)
                    else -> {
                        // Subscription strings are matched whatever T is: for example, "staged"
                        // gives Staged, and any other string falls through to the wrapped
                        // serializer.
                        when (element.content) {
                            "subscribed" -> Subscribed<T>()
                            "staged" -> Staged<T>()
                            "unsubscribed" -> Unsubscribed<T>()
                            else -> null
                        }
                    }
                }) {
                    // The serial name check ensures the update instance type matches the data serializer.
                    null -> decoder.json.decodeFromJsonElement(dataSerializer, element)
                    else -> update as Update<T>
                }
            }
        }
    }

    /**
     * The opt-in is needed for the KClass.serializerOrNull lookup in the final else branch.
     */
    @OptIn(InternalSerializationApi::class)
    override fun serialize(encoder: Encoder, value: Update<T>?) {
        // Branch order matters here. Marker types are tested first, and CustomJsonSerialize is
        // tested before the concrete settings classes, so a settings class that implements it is
        // written with toJson instead of its generated serializer.
        when (value) {
            // disambiguation types
            is FromDefaults -> encoder.encodeString("fromDefaults")
            is Disable -> encoder.encodeBoolean(false)
            is Enable -> encoder.encodeBoolean(true)
            is Subscribed -> encoder.encodeString("subscribed")
            is Staged -> encoder.encodeString("staged")
            is Unsubscribed -> encoder.encodeString("unsubscribed")
            // CustomJsonSerialize types
            is CustomJsonSerialize -> JsonElement.serializer().serialize(encoder, value.toJson())
            is AudioMediaTrackSettingsUpdate -> AudioMediaTrackSettingsUpdate.serializer().serialize(encoder, value)
            is AudioSendSettingsUpdate -> AudioSendSettingsUpdate.serializer().serialize(encoder, value)
            is CameraInputSettingsUpdate -> CameraInputSettingsUpdate.serializer().serialize(encoder, value)
            is CameraPublishingSettingsUpdate -> CameraPublishingSettingsUpdate.serializer().serialize(encoder, value)
            is InputSettingsUpdate -> InputSettingsUpdate.serializer().serialize(encoder, value)
            is MicrophoneInputSettingsUpdate -> MicrophoneInputSettingsUpdate.serializer().serialize(encoder, value)
            is MicrophonePublishingSettingsUpdate -> MicrophonePublishingSettingsUpdate.serializer().serialize(encoder, value)
            is PublishingSettingsUpdate -> PublishingSettingsUpdate.serializer().serialize(encoder, value)
            is VideoMediaTrackSettingsUpdate -> VideoMediaTrackSettingsUpdate.serializer().serialize(encoder, value)
            is VideoSendSettingsUpdate -> VideoSendSettingsUpdate.serializer().serialize(encoder, value)
            is VideoEncodingSettingsUpdate -> VideoEncodingSettingsUpdate.serializer().serialize(encoder, value)
            // Enums, sent as their lowercase names
            ChannelConfigUpdate.mono -> encoder.encodeString(value.toString().lowercase())
            // Enum branches compare by equality with a specific constant rather than by type. Each
            // one writes toString() lowercased, for example "stereo" when toString returns the
            // constant's name.
            ChannelConfigUpdate.stereo -> encoder.encodeString(value.toString().lowercase())
            FacingModeUpdate.user -> encoder.encodeString(value.toString().lowercase())
            FacingModeUpdate.environment -> encoder.encodeString(value.toString().lowercase())
            AudioSendQuality.speech -> encoder.encodeString(value.toString().lowercase())
            AudioSendQuality.music -> encoder.encodeString(value.toString().lowercase())
            // VideoMaxQuality constants are written the same lowercase way, for example "low",
            // "medium" or "high".
            VideoMaxQualityUpdate.low -> encoder.encodeString(value.toString().lowercase())
            VideoMaxQualityUpdate.medium -> encoder.encodeString(value.toString().lowercase())
            VideoMaxQualityUpdate.high -> encoder.encodeString(value.toString().lowercase())
            is VideoEncodingsSettingsUpdate -> MapSerializer(
                VideoMaxQualityUpdate.serializer(),
                VideoEncodingSettingsUpdate.serializer()
            ).serialize(encoder, value.settings)

            // basic types nullable updates
            is Scale -> value.scale?.let { Float.serializer().serialize(encoder, it) }
            is Width -> value.width?.let { Int.serializer().serialize(encoder, it) }
            is Device -> value.id?.let { encoder.encodeString(it) }
            is BitRate -> value.bitRate?.let { Int.serializer().serialize(encoder, it) }
            is FrameRate -> value.frameRate?.let { Int.serializer().serialize(encoder, it) }
            is Height -> value.height?.let { Int.serializer().serialize(encoder, it) }
            is Torch -> value.torch?.let { Boolean.serializer().serialize(encoder, it) }
            is ZoomRatio -> value.zoomRatio?.let { Double.serializer().serialize(encoder, it) }

            // A null update writes nothing at all to the encoder.
            null -> {}
            else -> {
                // This is the last resort: the serializer is looked up from the value's runtime
                // class, and if none is found, nothing is written.
                @Suppress("UNCHECKED_CAST")
                value::class.serializerOrNull()?.let { (it as KSerializer<Update<T>>).serialize(encoder, value) }
            }
        }
    }
}
