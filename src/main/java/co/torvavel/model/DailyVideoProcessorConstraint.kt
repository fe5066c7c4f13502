/*
 * Describes video processor settings as a sealed hierarchy whose JSON form has a "processor" field
 * naming the case: "backgroundBlur" with a strength, or "backgroundImage" with a path.
 */
package co.torvavel.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

@Serializable
@JsonClassDiscriminator("processor")
sealed class DailyVideoProcessorConstraint {

  @Serializable
  @SerialName("backgroundBlur")
  data class BackgroundBlur(val strength: Double) : DailyVideoProcessorConstraint()

  @Serializable
  @SerialName("backgroundImage")
  data class BackgroundImage(val path: String) : DailyVideoProcessorConstraint()
}
