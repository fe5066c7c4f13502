/*
 * Shared JSON configuration and map serializers for subscription-settings updates keyed by
 * participant or by profile, plus a parser that turns a participants JSON object into a
 * Participants value. The map serializers wrap each value in UpdateSerializer and allow null
 * values. The parser walks the object's top-level keys and decodes each entry with the shared
 * configuration.
 */
package co.torvavel.util

import co.torvavel.model.Participant
import co.torvavel.model.ParticipantId
import co.torvavel.model.Participants
import co.torvavel.settings.Update
import co.torvavel.settings.subscription.MediaSubscriptionSettingsUpdate
import co.torvavel.settings.subscription.SubscriptionProfile
import co.torvavel.settings.subscription.SubscriptionSettingsUpdate

import java.util.UUID

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.json.Json

import org.json.JSONObject

internal val json = Json {
    // Unknown JSON fields are skipped instead of failing decoding, and null properties are written
    // out explicitly.
    ignoreUnknownKeys = true
    explicitNulls = true
}

val subscriptionSettingsUpdatesByIdSerializer: KSerializer<Map<ParticipantId, Update<SubscriptionSettingsUpdate>?>> =
    MapSerializer(
        ParticipantId.serializer(),
        UpdateSerializer(SubscriptionSettingsUpdate.serializer()))

val subscriptionSettingsUpdatesByProfileSerializer: KSerializer<Map<SubscriptionProfile, Update<SubscriptionSettingsUpdate>?>> =
    MapSerializer(
        SubscriptionProfile.serializer(),
        UpdateSerializer(SubscriptionSettingsUpdate.serializer()))

val subscriptionProfileSettingsUpdatesByProfileSerializer: KSerializer<Map<SubscriptionProfile, Update<MediaSubscriptionSettingsUpdate>?>> =
    MapSerializer(
        SubscriptionProfile.serializer(),
        UpdateSerializer(MediaSubscriptionSettingsUpdate.serializer()))

/**
 * The "local" entry is stored both as local and in others under its own decoded id. Every other
 * key must be a UUID string, or UUID.fromString throws. If no "local" key exists, reading the
 * lateinit local at the return throws.
 */
fun String.toParticipants(): Participants {
    val participantsJson = JSONObject(this)

    lateinit var local: Participant
    val others = mutableMapOf<ParticipantId, Participant>()

    for (id in participantsJson.keys()) {
        val participantJson = participantsJson.get(id)

        if (id == "local") {
            local = json.decodeFromString(participantJson.toString())
            others[local.id] = local
        } else {
            val participantId = ParticipantId(UUID.fromString(id))
            val participant = json.decodeFromString<Participant>(participantJson.toString())

            // Keyed by the JSON key rather than by the decoded participant's id field.
            others[participantId] = participant
        }
    }

    return Participants(local, others)
}
