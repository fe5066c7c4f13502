/*
 * Models any JSON value as one of six variants, each wrapping a plain Kotlin value; arrays and
 * objects hold further elements, so a document forms a tree.
 */
package co.torvavel.model

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

/** Sealed value class hierarchy of all JSON types */
@Serializable(DailyJsonElementSerializer::class)
sealed interface DailyJsonElement {
  @Serializable(DailyJsonElementNullSerializer::class) object Null : DailyJsonElement

  /**
   * Every number is kept as a Double, so an integer such as 3 is stored as 3.0.
   */
  @Serializable @JvmInline value class Number(val value: Double) : DailyJsonElement

  @Serializable @JvmInline value class String(val value: kotlin.String) : DailyJsonElement

  @Serializable @JvmInline value class Boolean(val value: kotlin.Boolean) : DailyJsonElement

  @Serializable(DailyJsonElementArraySerializer::class) @JvmInline
  value class Array(val value: List<DailyJsonElement>) : DailyJsonElement

  @Serializable(DailyJsonElementObjectSerializer::class) @JvmInline
  value class Object(val value: Map<kotlin.String, DailyJsonElement>) : DailyJsonElement
}
