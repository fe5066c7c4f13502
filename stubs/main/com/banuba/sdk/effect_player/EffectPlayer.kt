/*
 * Stand-in of the Banuba SDK (com.banuba.sdk): camera orientations, and the effects the player
 * loads, which keep the scripts they are given.
 */
package com.banuba.sdk.effect_player

enum class CameraOrientation { DEG_0, DEG_90, DEG_180, DEG_270 }

class Effect internal constructor(val url: String) {
    val scripts = mutableListOf<String>()

    fun evalJs(script: String, callback: Any?) {
        scripts.add(script)
    }
}
