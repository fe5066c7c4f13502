/*
 * Stand-in of the Banuba SDK (com.banuba.sdk), an effect renderer whose native library does not
 * run here. The player takes the frames pushed to its input and, while playing, hands each one to
 * its frame output unchanged: the effect scripts it is given are kept but not rendered.
 */
package com.banuba.sdk.manager

import android.content.Context

object BanubaSdkManager {
    @JvmStatic
    fun initialize(context: Context, clientToken: String, resourcesPaths: Array<String>) {
        require(clientToken.isNotEmpty()) { "The Banuba SDK needs a client token" }
    }
}
