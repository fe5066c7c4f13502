/*
 * Chooses which endpointing variant to decode from a bare JSON value. A numeric value such as 800
 * becomes the custom silence period in milliseconds, true or false becomes the on/off variant, and
 * anything else throws.
 */
package co.torvavel.model.transcription

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.JsonContentPolymorphicSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonPrimitive

internal object TranscriptionEndpointingSettingSerializer :
    JsonContentPolymorphicSerializer<TranscriptionEndpointingSetting>(TranscriptionEndpointingSetting::class) {
    override fun selectDeserializer(element: JsonElement
    ): DeserializationStrategy<TranscriptionEndpointingSetting> {
        // Objects and arrays fail here, because only a single primitive is accepted.
        val primitive = element.jsonPrimitive
        return when {
            primitive.doubleOrNull != null -> TranscriptionEndpointingSetting.EnabledWithCustomSilencePeriodMs.serializer()
            primitive.booleanOrNull != null -> TranscriptionEndpointingSetting.Enabled.serializer()
            else -> throw RuntimeException("Cannot deserialize primitive: $primitive")
        }
    }
}
