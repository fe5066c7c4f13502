/*
 * Serializable audio send quality, speech or music, also implementing Update of itself.
 */
package co.torvavel.settings

import kotlinx.serialization.Serializable

@Serializable
enum class AudioSendQuality : Update<AudioSendQuality> { speech, music }
