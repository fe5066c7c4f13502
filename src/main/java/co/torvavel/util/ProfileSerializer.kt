/*
 * Writes a SubscriptionProfile as the string form of its id, and reads one back by passing the
 * decoded string straight to its constructor. It uses UUIDSerializer's descriptor, but reads and
 * writes plain strings with no UUID parsing.
 */
package co.torvavel.util

import co.torvavel.settings.subscription.SubscriptionProfile
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

internal object ProfileSerializer : KSerializer<SubscriptionProfile> {
    override val descriptor: SerialDescriptor = UUIDSerializer.descriptor

    override fun deserialize(decoder: Decoder): SubscriptionProfile {
        return SubscriptionProfile(decoder.decodeString())
    }

    override fun serialize(encoder: Encoder, value: SubscriptionProfile) {
        encoder.encodeString(value.id.toString())
    }
}
