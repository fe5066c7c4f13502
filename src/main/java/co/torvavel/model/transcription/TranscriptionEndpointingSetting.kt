package co.torvavel.model.transcription

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

/**
 * Deserialized by JSON shape: a number becomes EnabledWithCustomSilencePeriodMs, and true or false
 * becomes Enabled.
 */
@Serializable(with = TranscriptionEndpointingSettingSerializer::class)
sealed interface TranscriptionEndpointingSetting {

    /** Disable or enable speaking endpoint detection. */
    @JvmInline
    @Serializable
    value class Enabled(val isEnabled: Boolean) : TranscriptionEndpointingSetting

    /** Enabled speaking endpoint detection with custom silence period */
    @JvmInline
    @Serializable
    value class EnabledWithCustomSilencePeriodMs(val silencePeriodMs: Int) : TranscriptionEndpointingSetting
}
