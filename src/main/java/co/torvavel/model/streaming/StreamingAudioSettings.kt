/*
 * Holds optional streaming audio settings and offers a fluent builder as an alternative to the
 * constructor.
 */
package co.torvavel.model.streaming

import kotlinx.serialization.Serializable

@Serializable
data class StreamingAudioSettings(
  val bitrate: Int? = null
) {
  class Builder {
    private var bitrate: Int? = null

    fun withBitrate(value: Int): Builder {
      this.bitrate = value
      return this
    }

    /**
     * Bitrate stays null unless withBitrate was called.
     */
    fun build(): StreamingAudioSettings {
      return StreamingAudioSettings(
        bitrate = bitrate
      )
    }
  }
}
