package co.torvavel.model

/**
 * The audio routes; their names are the ids of the audio devices.
 */
enum class AudioDeviceType { BLUETOOTH, SPEAKERPHONE, EARPIECE, WIRED }
