package co.torvavel.model.streaming

/**
 * Whether a start request makes a new stream even when one is already running.
 */
enum class StreamingStartMode { forceNew, onlyIfNotAlreadyStreaming }
