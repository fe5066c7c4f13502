package co.torvavel.settings

import kotlinx.serialization.Serializable

/**
 * A representation of a client's settings at a point in time.
 *
 * @property inputSettings The [InputSettings] of the client
 * @property publishingSettings See [PublishingSettings]
 *
 * @constructor Creates a new [ClientSettings] instance.
 */
@Serializable
public data class ClientSettings(
    public val inputSettings: InputSettings,
    public val publishingSettings: PublishingSettings,
)
