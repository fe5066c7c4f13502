package co.torvavel.view

class ScaleModeUpdater(private val view: VideoView, private val mode: VideoView.VideoScaleMode) {
    // Applies the scale mode to the renderer, if one is attached.
    fun update() {
        // Without a renderer nothing happens, so call again once one is attached.
        view.renderer?.setScalingType(mode.rendererScaleType)
    }
}
