package co.torvavel.model

import kotlinx.serialization.Serializable

/**
 * Remote inputs enabled updates that can be used to change the inputs of non-local participants.
 *
 * @param microphone Whether the remote participant's microphone input can be enabled.
 * @param camera Whether the remote participant's camera input can be enabled.
 * @param screenShare Whether the remote participant's screenShare input can be enabled.
 */
@Serializable
public data class RemoteInputsEnabledUpdate(
    val microphone: Boolean? = null,
    val camera: Boolean? = null,
    val screenShare: Boolean? = null,
)
