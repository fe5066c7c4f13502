/*
 * Stand-in of the media engine (co.torvavel.webrtc): the EGL context that renderers and texture
 * helpers share. There is no GPU here, so it holds no real context.
 */
package co.torvavel.webrtc

interface EglBase {
    interface Context

    val eglBaseContext: Context

    fun release()

    companion object {
        @JvmField
        val CONFIG_PLAIN = intArrayOf()

        @JvmStatic
        fun create(sharedContext: Context?, configAttributes: IntArray): EglBase = object : EglBase {
            override val eglBaseContext: Context = sharedContext ?: object : Context {}

            override fun release() {}
        }
    }
}
