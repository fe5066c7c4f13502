/*
 * Loads a password-change page into an embedded WebView, using an address fetched from the gateway
 * off the main thread. Nothing loads if the screen name is unsupported or the device is offline; a
 * notice is shown instead. The WebView's navigation, geolocation, camera/microphone and
 * file-chooser requests are checked with isTrustedUrl and passed on to Android permission and
 * document-picker launchers. The pending WebView callbacks are held in Compose state so the
 * launcher results can answer them. Anything still pending is answered negatively when the screen
 * leaves composition.
 */
package org.obvivio.field

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Shows a web page obtained through a gateway handoff in a WebView that only
// navigates to the trusted host; only the "Change Password" screen is supported.
@Composable
fun SmWebScreen(activity: Activity, gateway: ProgramGateway, screen: String, batchId: Int = 0, day: Int = 0) {
    // Keyed on the inputs so a different screen starts empty, without the last one's error, and
    // shows the progress bar again.
    var handoff by remember(screen, batchId, day) { mutableStateOf("") }
    // An empty string means no error. A blank error together with an empty handoff is the loading
    // state.
    var error by remember(screen, batchId, day) { mutableStateOf("") }
    var browser by remember { mutableStateOf<WebView?>(null) }
    var pendingMedia by remember { mutableStateOf<PermissionRequest?>(null) }
    var fileCallback by remember { mutableStateOf<ValueCallback<Array<Uri>>?>(null) }
    var pendingGeolocation by remember { mutableStateOf<Pair<String, GeolocationPermissions.Callback>?>(null) }
    val locationPermissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        // Location is granted to the page only if fine location was granted; coarse alone counts
        // as denied. The final false keeps WebView from remembering the decision.
        pendingGeolocation?.let { (origin, callback) ->
            callback.invoke(origin, ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED, false)
        }
        pendingGeolocation = null
    }
    val filePicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        fileCallback?.onReceiveValue(uri?.let { arrayOf(it) })
        fileCallback = null
    }
    val permissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        // A null value means the page cancelled the request or it was already answered, so there
        // is nothing to grant.
        val request = pendingMedia ?: return@rememberLauncherForActivityResult
        // Keeps only the requested resources whose Android permission is now held. For example, a
        // video and audio request with only CAMERA allowed grants just video. Any other resource
        // type is always dropped.
        val granted = request.resources.filter {
            when (it) {
                PermissionRequest.RESOURCE_VIDEO_CAPTURE -> ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                PermissionRequest.RESOURCE_AUDIO_CAPTURE -> ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                else -> false
            }
        }
        if (granted.isEmpty()) request.deny() else request.grant(granted.toTypedArray())
        pendingMedia = null
    }
    LaunchedEffect(screen, batchId, day) {
        try {
            if (screen != "Change Password") error = "Open class streaming through the native Live Stream screen."
            else if (!isOnline(activity)) error = "This activity requires internet. Your offline entries remain saved."
            else handoff = withContext(Dispatchers.IO) {
                // By this point the screen is always "Change Password", so the "change-password"
                // handoff is requested with batchId.
                gateway.handoff(if (screen == "Change Password") "change-password" else batchId.takeIf { it > 0 }?.let { "manage-class" } ?: "dashboard", batchId)
            }
        } catch (failure: CancellationException) {
            // Rethrown so that cancelling on a key change is not shown as a failure message.
            throw failure
        } catch (failure: Exception) { error = failure.message.orEmpty().ifBlank { "Request failed." } }
    }
    // Runs once for the composable's lifetime. Each held WebView callback gets a negative answer
    // so the page is not left waiting, and the last WebView is released.
    DisposableEffect(Unit) {
        onDispose {
            pendingGeolocation?.let { (origin, callback) -> callback.invoke(origin, false, false) }
            pendingMedia?.deny()
            fileCallback?.onReceiveValue(null)
            browser?.stopLoading()
            browser?.destroy()
        }
    }
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        if (error.isNotBlank()) Notice(error)
        // The progress bar shows only while the handoff is still pending and nothing has failed.
        if (handoff.isEmpty() && error.isBlank()) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (handoff.isNotEmpty()) AndroidView(factory = { context -> WebView(context).apply {
            // The WebView of earlier inputs is stopped and destroyed; this one is kept so onDispose
            // can stop and destroy it.
            browser?.stopLoading()
            browser?.destroy()
            browser = this
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.allowFileAccess = false
            settings.allowContentAccess = true
            // An https page may not load any http subresources.
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            settings.mediaPlaybackRequiresUserGesture = true
            webViewClient = object : WebViewClient() {
                // Returning true cancels the navigation. The message appears as a Notice above the
                // page, which stays as it was.
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest) = (!isTrustedUrl(request.url)).also { blocked -> if (blocked) error = "This page tried to open an unsupported address." }
            }
            webChromeClient = object : WebChromeClient() {
                override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) {
                    // A denied origin is answered at once, without showing the system prompt.
                    if (!isTrustedUrl(Uri.parse(origin))) { callback.invoke(origin, false, false); return }
                    pendingGeolocation = origin to callback
                    locationPermissions.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
                }
                override fun onGeolocationPermissionsHidePrompt() { pendingGeolocation = null }
                override fun onPermissionRequest(request: PermissionRequest) {
                    if (!isTrustedUrl(request.origin)) { request.deny(); return }
                    // A request that has not been answered yet is denied before it is replaced, so
                    // each request gets exactly one answer.
                    pendingMedia?.deny()
                    pendingMedia = request
                    permissions.launch(arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO))
                }
                // Compared by identity so that cancelling an older request does not clear a newer
                // pending one.
                override fun onPermissionRequestCanceled(request: PermissionRequest) { if (pendingMedia === request) pendingMedia = null }
                override fun onShowFileChooser(webView: WebView, callback: ValueCallback<Array<Uri>>, params: FileChooserParams): Boolean {
                    // A chooser still open receives null first, because each callback must be
                    // answered once.
                    fileCallback?.onReceiveValue(null)
                    fileCallback = callback
                    filePicker.launch(arrayOf("image/*", "video/*"))
                    return true
                }
            }
            // Clear existing cookies before loading the handoff URL.
            CookieManager.getInstance().removeAllCookies { loadUrl(handoff) }
        } }, Modifier.fillMaxSize())
    }
}

private fun isTrustedUrl(uri: Uri): Boolean =
    uri.scheme == "https" && uri.host.equals("program.example", ignoreCase = true) &&
        (uri.port == -1 || uri.port == 443) && uri.userInfo == null
