/*
 * Serializable maximum video receive quality: low, medium or high, by name.
 */
package co.torvavel.settings.subscription

import kotlinx.serialization.Serializable

@Serializable
enum class VideoReceiveSettingsMaxQuality { low, medium, high }
