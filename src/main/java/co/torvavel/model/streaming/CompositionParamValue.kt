/*
 * Models a composition parameter as a string, boolean or number wrapper, chosen during decoding
 * from the JSON content.
 */
package co.torvavel.model.streaming

import kotlin.jvm.JvmInline
import kotlinx.serialization.Serializable

@Serializable(with = CompositionParamValueSerializer::class)
sealed interface CompositionParamValue {
  @Serializable
  @JvmInline
  value class String(val value: kotlin.String) : CompositionParamValue

  @Serializable
  @JvmInline
  value class Boolean(val value: kotlin.Boolean) : CompositionParamValue

  /**
   * Integer JSON values also land here, stored as Double.
   */
  @Serializable
  @JvmInline
  value class Number(val value: Double) : CompositionParamValue
}
