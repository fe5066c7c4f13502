/*
 * Wraps a track name string, encoded and decoded by a custom serializer instead of generated code.
 */
package co.torvavel.model.customtrack

import co.torvavel.util.CustomTrackNameSerializer
import kotlinx.serialization.Serializable

@Serializable(with = CustomTrackNameSerializer::class)
data class CustomTrackName(val name: String)
