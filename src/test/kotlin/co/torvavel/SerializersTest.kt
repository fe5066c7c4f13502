/*
 * Pins the JSON shapes the core exchanges for settings updates, subscriptions and participants,
 * using the client's own Json instance. UpdateSerializer wraps a plain serializer so an update can
 * be written or read as a full object, a bare value such as true or 1280, or a keyword string such
 * as "fromDefaults" or "staged". Writing tests compare exact strings, so field order and which
 * empty fields appear are part of the contract. Reading tests check that each bare form maps back
 * to its update type and that a value of the wrong type fails.
 */
package co.torvavel

import co.torvavel.model.ParticipantId
import co.torvavel.settings.CameraInputSettingsUpdate
import co.torvavel.settings.Enable
import co.torvavel.settings.FacingModeUpdate
import co.torvavel.settings.FromDefaults
import co.torvavel.settings.InputSettingsUpdate
import co.torvavel.settings.PublishingSettingsUpdate
import co.torvavel.settings.ScreenVideoInputSettingsUpdate
import co.torvavel.settings.ScreenVideoPublishingSettingsUpdate
import co.torvavel.settings.Torch
import co.torvavel.settings.VideoMediaTrackSettingsUpdate
import co.torvavel.settings.VideoProcessor
import co.torvavel.settings.Width
import co.torvavel.settings.subscription.MediaSubscriptionSettingsUpdate
import co.torvavel.settings.subscription.Staged
import co.torvavel.settings.subscription.SubscriptionProfile
import co.torvavel.settings.subscription.SubscriptionSettingsUpdate
import co.torvavel.settings.subscription.SubscriptionState
import co.torvavel.util.UpdateSerializer
import co.torvavel.util.subscriptionSettingsUpdatesByIdSerializer
import co.torvavel.util.toParticipants
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SerializersTest {
    /**
     * Uses the client's configured Json, so omitted defaults and field order match what the client
     * sends.
     */
    private val json = CallClient.json
    private val inputs = UpdateSerializer(InputSettingsUpdate.serializer())

    @Test
    fun updatesAreWrittenAsTheCoreReadsThem() {
        val update = InputSettingsUpdate(
            camera = CameraInputSettingsUpdate.Builder().withEnabled(true).withSettings(VideoMediaTrackSettingsUpdate(
                width = Width(640), facingMode = FacingModeUpdate.environment, torch = Torch(true),
                processor = VideoProcessor.BackgroundBlur(0.5))).build(),
            microphone = FromDefaults(),
            screenVideo = ScreenVideoInputSettingsUpdate.Builder().withEnabled(false).build(),
        )
        // Fields that were never set are left out. FromDefaults is written as the string
        // "fromDefaults", and a builder that only sets enabled to false writes just
        // {"isEnabled":false}.
        assertEquals(
            """{"camera":{"isEnabled":true,"settings":{"width":640,"facingMode":"environment","torch":true,""" +
                """"processor":{"processor":"background-blur","strength":0.5}}},"microphone":"fromDefaults","screenVideo":{"isEnabled":false}}""",
            json.encodeToString(inputs, update),
        )
        val shorthand = InputSettingsUpdate.Builder().withCamera(true).withMicrophone(false).build()
        // An input whose only setting is enabled collapses to a bare boolean instead of an object.
        assertEquals("""{"camera":true,"microphone":false}""", json.encodeToString(inputs, shorthand))
        val publishing = PublishingSettingsUpdate.Builder().withCamera(false).build()
        // The update built by the builder carries empty customVideo and customAudio objects. The
        // constructor-made update below has neither, so those empty maps come from the builder and
        // not from the serializer.
        assertEquals(
            """{"camera":false,"customVideo":{},"customAudio":{}}""",
            json.encodeToString(UpdateSerializer(PublishingSettingsUpdate.serializer()), publishing),
        )
        val screen = PublishingSettingsUpdate(screenVideo = ScreenVideoPublishingSettingsUpdate.Builder().withPublishing(true).build())
        assertEquals(
            """{"screenVideo":{"isPublishing":true}}""",
            json.encodeToString(UpdateSerializer(PublishingSettingsUpdate.serializer()), screen),
        )
    }

    @Test
    fun subscriptionUpdatesAreKeyedByParticipant() {
        val id = ParticipantId(UUID(0, 1))
        val update = SubscriptionSettingsUpdate(
            profile = SubscriptionProfile("base"),
            media = MediaSubscriptionSettingsUpdate.Builder().withCamera(SubscriptionState.unsubscribed).build(),
        )
        // The map key is the participant UUID in its standard text form; UUID(0, 1) becomes
        // "00000000-0000-0000-0000-000000000001". The profile is a bare string, and the media
        // builder adds empty customAudio and customVideo in that order.
        assertEquals(
            """{"00000000-0000-0000-0000-000000000001":{"profile":"base","media":{"camera":"unsubscribed","customAudio":{},"customVideo":{}}}}""",
            json.encodeToString(subscriptionSettingsUpdatesByIdSerializer, mapOf(id to update)),
        )
    }

    @Test
    fun bareValuesAreReadByTheirUpdateType() {
        // A bare number read through the Width update serializer gives Width(1280).
        assertEquals(Width(1280), json.decodeFromString(UpdateSerializer(Width.serializer()), "1280"))
        assertTrue(json.decodeFromString(inputs, "\"fromDefaults\"") is FromDefaults)
        // The keyword "staged" read as a subscription update gives Staged, not a settings object.
        assertTrue(json.decodeFromString(UpdateSerializer(SubscriptionSettingsUpdate.serializer()), "\"staged\"") is Staged)
        val read = json.decodeFromString(inputs, """{"screenVideo":{"isEnabled":true}}""") as InputSettingsUpdate
        // A nested true under isEnabled is read back as Enable.
        assertTrue((read.screenVideo as ScreenVideoInputSettingsUpdate).isEnabled is Enable<*>)
        // A string where the update expects a number makes decoding fail instead of producing a
        // default.
        assertTrue(runCatching { json.decodeFromString(UpdateSerializer(Width.serializer()), "\"wide\"") }.isFailure)
    }

    @Test
    fun participantsAreKeyedByIdWithTheLocalOneTwice() {
        // The id is built by appending one digit, so this helper only forms valid UUIDs for ids 0
        // to 9.
        fun participant(id: Int, local: Boolean) =
            """{"id":"00000000-0000-0000-0000-00000000000$id","info":{"isLocal":$local,"isOwner":false,"joinedAt":0}}"""
        val participants = """{"local":${participant(1, true)},"00000000-0000-0000-0000-000000000002":${participant(2, false)}}"""
            .toParticipants()
        assertEquals(ParticipantId(UUID(0, 1)), participants.local.id)
        // The participant under "local" is keyed again by its own id in all, so all has exactly
        // the two UUIDs and no "local" key.
        assertEquals(setOf(ParticipantId(UUID(0, 1)), ParticipantId(UUID(0, 2))), participants.all.keys)
        // Any key other than "local" must parse as a UUID, or the whole conversion fails.
        assertTrue(runCatching { """{"local":${participant(1, true)},"bob":${participant(2, false)}}""".toParticipants() }.isFailure)
    }
}
