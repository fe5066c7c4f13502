/*
 * Renders a live-broadcast screen that drives a NativeLiveEngine from Compose state and sends the
 * engine's signaling calls to a field-live endpoint through FieldApiClient on the IO dispatcher.
 * The engine reports status text, viewer count and a live flag through its callback, which writes
 * the remembered state that the UI reads. Starting runs startLiveStream in a tracked Job, so
 * stopping, pausing, disposing or a confirmed leave cancels it first. Pausing stops the broadcast,
 * disposal closes the engine, and leaving while live, busy or holding a session needs
 * confirmation. NativeEpepLiveScreen reuses the screen for the EPEP programme with batch id 0.
 */
package org.obvivio.field

import android.app.Activity
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowForward
import androidx.compose.material.icons.outlined.FlipCameraAndroid
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.MicOff
import androidx.compose.material.icons.outlined.Stop
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.obvivio.field.data.FieldApiClient
import org.obvivio.field.data.Programme
import org.json.JSONObject
import org.webrtc.SurfaceViewRenderer

@Composable
fun NativeSmLiveScreen(
    activity: Activity,
    gateway: ProgramGateway,
    batchId: Int,
    day: Int,
    onContinue: () -> Unit,
    onBack: () -> Unit,
    programme: Programme = Programme.SM,
    classId: Int = 0
) {
    // Coroutines launched in this scope are cancelled when the composable leaves composition, so
    // pending stop or start work does not outlive the screen.
    val scope = rememberCoroutineScope()
    val status = remember { mutableStateOf("Ready to broadcast") }
    val viewers = remember { mutableIntStateOf(0) }
    val live = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val muted = remember { mutableStateOf(false) }
    // Holds the Job of an in-progress start so every exit path (stop, pause, dispose, confirmed
    // leave) can cancel it before touching the engine.
    val starting = remember { mutableStateOf<Job?>(null) }
    val showLeave = remember { mutableStateOf(false) }
    // Records which button opened the leave dialog: true for Continue, false for Home or system
    // back.
    val leaveToMedia = remember { mutableStateOf(false) }
    
    // One renderer is kept across recompositions and given to both AndroidView's factory and
    // startLiveStream, so the preview and the stream share one surface.
    val view = remember { SurfaceViewRenderer(activity) }
    val api = remember {
        FieldApiClient(activity,
            liveUrl = "https://field.example/MobileApi/FieldLive.ashx")
    }
    // Keyed on programme, batchId, day and classId, so changing any of them builds a new engine.
    // DisposableEffect(engine) then disposes for the old one and closes it.
    val engine = remember(programme, batchId, day, classId) {
        NativeLiveEngine(
            activity,
            object : LiveSignaling {
                // withContext(Dispatchers.IO) moves callFieldLive's work with api off the caller's
                // dispatcher, whichever coroutine the engine calls from.
                override suspend fun call(
                    action: String,
                    body: JSONObject
                ): JSONObject = withContext(Dispatchers.IO) {
                    callFieldLive(api, programme, action, body, batchId, day, classId)
                }
            }
        ) { message, viewerCount, isLive ->
            status.value = message
            // Writing these state holders from the engine callback triggers recomposition, so the
            // status banner, viewer count and button states follow the engine.
            viewers.intValue = viewerCount
            live.value = isLive
        }
    }

    // Asks for confirmation while a broadcast is live, busy or still holds a session.
    fun leave(media: Boolean) {
        if (live.value || busy.value || engine.hasSession()) {
            leaveToMedia.value = media
            showLeave.value = true
        } else {
            if (media) onContinue() else onBack()
        }
    }

    // Cancelling the pending start first keeps startLiveStream from continuing while engine.stop
    // runs. The finally block clears busy even if stop throws or the coroutine is cancelled.
    fun stop() {
        starting.value?.cancel()
        scope.launch {
            busy.value = true
            try {
                engine.stop()
            } finally {
                busy.value = false
            }
        }
    }

    // System back goes through leave(false), so it behaves like Home, including the confirmation
    // while a broadcast is active.
    BackHandler { leave(false) }
    DisposableEffect(engine) {
        val lifecycle = (activity as LifecycleOwner).lifecycle
        // On ON_PAUSE only the broadcast is stopped and a pending start cancelled. The engine
        // itself is closed only in onDispose.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE) {
                starting.value?.cancel()
                scope.launch { engine.stopBroadcastInBackground() }
            }
        }
        lifecycle.addObserver(observer)
        // The observer is removed first so no later pause event launches work on the engine that
        // close() is about to shut down. The flag is cleared here because the LaunchedEffect below
        // no longer runs after disposal.
        onDispose {
            lifecycle.removeObserver(observer)
            starting.value?.cancel()
            engine.close()
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }
    // Re-runs on every change of live, so the keep-screen-on flag is set only while broadcasting.
    // For example, true adds the flag and a later false clears it.
    LaunchedEffect(live.value) {
        if (live.value) activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    PageColumn(preflight = true) {
        SmSectionHeader("Live Stream · Class $day", Icons.Outlined.Videocam)
        Text("Internet required.", color = Color(0xFF8A6200), fontWeight = FontWeight.Bold)
        Text("Broadcast directly from your camera to the existing live-monitoring dashboard.", color = Color(0xFF53647A))
        Surface(
            shape = RoundedCornerShape(12.dp),
            color = if (live.value) Color(0xFFFFE9E8) else Color(0xFFFFF4CD)
        ) {
            Row(
                Modifier.fillMaxWidth().padding(12.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Text(status.value, modifier = Modifier.weight(1f), color = Color(0xFF532B21))
                if (live.value) Text("  • ${viewers.intValue} viewers", color = Color(0xFFB52D38))
            }
        }
        AndroidView(
            modifier = Modifier.fillMaxWidth().height(260.dp).background(Color(0xFF17202A)),
            factory = { view }
        )
        if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Flip and Mute are enabled only while live and not busy, so they never reach the
            // engine during a start or stop.
            OutlinedButton(
                onClick = { engine.switchCamera() },
                modifier = Modifier.weight(1f),
                enabled = live.value && !busy.value
            ) {
                Icon(Icons.Outlined.FlipCameraAndroid, null)
                Text(" Flip")
            }
            // The new muted value is pushed to the engine rather than a toggle, keeping the icon
            // and the engine in step. A start resets muted to false.
            OutlinedButton(
                onClick = {
                    muted.value = !muted.value
                    engine.mute(muted.value)
                },
                modifier = Modifier.weight(1f),
                enabled = live.value && !busy.value
            ) {
                Icon(if (muted.value) Icons.Outlined.MicOff else Icons.Outlined.Mic, null)
                Text(if (muted.value) " Unmute" else " Mute")
            }
        }
        // Start is shown only when the engine is neither live nor holding a session. A session
        // that remains while not live shows Stop instead, so it can be ended.
        if (!live.value && !engine.hasSession()) {
            // busy is set synchronously on click, so the button is disabled before the coroutine
            // begins. The busy and status holders are passed to startLiveStream rather than reset
            // here.
            Button(
                onClick = {
                    busy.value = true
                    muted.value = false
                    starting.value = scope.launch {
                        startLiveStream(activity, programme, engine, view, gateway, status, busy)
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy.value,
                colors = ButtonDefaults.buttonColors(Color(0xFFBF3443))
            ) {
                Icon(Icons.Outlined.Videocam, null)
                Text("Start Broadcasting to All Viewers")
            }
        } else {
            Button(
                onClick = { stop() },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy.value,
                colors = ButtonDefaults.buttonColors(Color(0xFFBF3443))
            ) {
                Icon(Icons.Outlined.Stop, null)
                Text("Stop Broadcasting")
            }
        }
        Text(
            "Internet required. Leaving this screen or putting the app in the background stops camera and microphone broadcasting.",
            style = MaterialTheme.typography.bodySmall
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            OutlinedButton(onClick = { leave(false) }, modifier = Modifier.weight(1f)) {
                Icon(Icons.Outlined.Home, null)
                Text(" Home")
            }
            Button(onClick = { leave(true) }, modifier = Modifier.weight(1f)) {
                Icon(Icons.AutoMirrored.Outlined.ArrowForward, null)
                Text(" Continue")
            }
        }
    }
    // The dialog is opened only by leave(), after which leaveToMedia already holds the chosen
    // destination.
    if (showLeave.value) {
        AlertDialog(
            onDismissRequest = { showLeave.value = false },
            confirmButton = {
                TextButton({
                    showLeave.value = false
                    // Cancels a pending start; stopAndNavigate then uses leaveToMedia to pick
                    // onContinue or onBack.
                    starting.value?.cancel()
                    scope.launch { stopAndNavigate(engine, onContinue, onBack, leaveToMedia) }
                }) { Text("Stop and Leave") }
            },
            dismissButton = {
                TextButton({ showLeave.value = false }) { Text("Stay") }
            },
            title = { Text("Leave live broadcast?") },
            text = { Text("Broadcasting must be stopped before leaving this screen.") }
        )
    }
}

@Composable
fun NativeEpepLiveScreen(
    activity: Activity,
    classId: Int,
    day: Int,
    onContinue: () -> Unit,
    onBack: () -> Unit
) {
    // The gateway is remembered so recompositions reuse one instance instead of constructing a new
    // one each time.
    val gateway = remember { ProgramGateway(activity) }
    // Batch id 0 and Programme.EPEP are fixed here, and classId is passed last. The engine key
    // therefore changes only with day or classId.
    NativeSmLiveScreen(activity, gateway, 0, day, onContinue, onBack, Programme.EPEP, classId)
}
