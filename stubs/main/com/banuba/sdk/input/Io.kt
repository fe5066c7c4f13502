/*
 * Stand-in of the Banuba SDK (com.banuba.sdk): the input the player takes frames from.
 */
package com.banuba.sdk.input

import com.banuba.sdk.types.FrameData

interface IInput

class StreamInput : IInput {
    internal var receiver: ((FrameData, Long) -> Unit)? = null

    fun push(frame: FrameData, timestampNs: Long) {
        receiver?.invoke(frame, timestampNs)
    }
}
