/*
 * Serializable recording modes off, cloud and local, each serialized by name.
 */
package co.torvavel.model

import kotlinx.serialization.Serializable

@Serializable
enum class RecordingMode { off, cloud, local }
