/*
 * Stand-in of the video processor plugin, the add-on that bundles the Banuba SDK (see
 * com/banuba/sdk): BanubaVideoProcessor checks that it is loaded and of version 1.
 */
package co.torvavel.client.videoprocessor

object Internal_DailyVideoProcessorPlugin {
    @JvmStatic
    fun internal_versionCode(): Int = 1
}
