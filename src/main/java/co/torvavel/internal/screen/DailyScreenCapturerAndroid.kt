package co.torvavel.internal.screen

import android.content.Intent
import android.media.projection.MediaProjection
import co.torvavel.webrtc.ScreenCapturerAndroid

/**
 * The engine's screen capturer, with the projection callback that ScreenVideoCapturer follows.
 */
internal class DailyScreenCapturerAndroid(
    mediaProjectionPermissionResultData: Intent,
    mediaProjectionCallback: MediaProjection.Callback,
) : ScreenCapturerAndroid(mediaProjectionPermissionResultData, mediaProjectionCallback)
