/*
 * Stand-in of the Banuba SDK (com.banuba.sdk): frames as the player takes and gives them.
 */
package com.banuba.sdk.types

import android.util.Size
import com.banuba.sdk.effect_player.CameraOrientation
import java.nio.ByteBuffer

class FullImageData(
    val size: Size,
    val y: ByteBuffer,
    val u: ByteBuffer,
    val v: ByteBuffer,
    val strideY: Int,
    val strideU: Int,
    val strideV: Int,
    val pixelStrideY: Int,
    val pixelStrideU: Int,
    val pixelStrideV: Int,
    val orientation: Orientation,
) {
    class Orientation(val cameraOrientation: CameraOrientation, val requireMirroring: Boolean, val faceOrientation: Int)
}

class FrameData private constructor() {
    var fullImage: FullImageData? = null
        private set

    fun addFullImg(image: FullImageData) {
        fullImage = image
    }

    companion object {
        @JvmStatic
        fun create() = FrameData()
    }
}
