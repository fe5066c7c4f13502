/*
 * Runs a Compose screen where a user picks one of today's running classes, joins a live-drill
 * standby and, once on air, sees video tiles of the call with mute and raise-hand controls. The
 * class list comes from loadTodayClasses through the shared request helper. An anonymous
 * DrillService turns the API's JSON replies into DrillSelection and DrillTicket values and is
 * handed to a DrillController, together with a factory that creates each DailyDrillCall and a
 * callback for status text. The controller and call callbacks write remembered Compose state that
 * the UI reads. Standby ends through the back key, the leave button, an ON_PAUSE event or
 * disposal, always by way of stop or controller.stop.
 */
package org.obvivio.field

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.MicOff
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material.icons.outlined.VideocamOff
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import co.torvavel.model.Participant
import co.torvavel.view.VideoView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.obvivio.field.data.FieldApiClient
import org.obvivio.field.data.FieldSessionStore
import org.obvivio.field.data.Programme
import org.json.JSONObject
import java.util.concurrent.CancellationException

// Serialises all drill API calls so they never overlap.
private val drillRequests = Mutex()

/**
 * The activity must also be a LifecycleOwner, because the cast in the disposable effect would
 * otherwise throw. When loadOnOpen is false, nothing is fetched and loading is just cleared, so
 * the list stays empty and Join stays disabled until Refresh succeeds.
 */
@Composable
fun NativeSmDrillScreen(activity: Activity, gateway: ProgramGateway, loadOnOpen: Boolean = true) {
    val scope = rememberCoroutineScope()
    val api = remember {
        FieldApiClient(activity, drillUrl = "https://drill.example/MobileApi/FieldDrill.ashx", timeoutMs = 8000)
    }
    val classes = remember { mutableStateOf(emptyList<JSONObject>()) }
    // Holds a batchId, not a list index; 0 means nothing is chosen and keeps the Join button
    // disabled, since it needs a value above 0.
    val selected = remember { mutableIntStateOf(0) }
    val status = remember { mutableStateOf("Choose today's running class to join standby") }
    // Starts true so Join is disabled until the first load finishes or is skipped.
    val loading = remember { mutableStateOf(true) }
    val standby = remember { mutableStateOf(false) }
    val onAir = remember { mutableStateOf(false) }
    val mic = remember { mutableStateOf(false) }
    // neverEqualPolicy makes every assignment trigger recomposition, even when the new list equals
    // the old one.
    val participants = remember { mutableStateOf(emptyList<Participant>(), neverEqualPolicy()) }
    // Keys look like "sm-<userId>" from heartbeat; tiles look up participant.info.userId here, so
    // a label only shows when the call's user id has that same form.
    val names = remember { mutableStateOf(emptyMap<String, String>()) }
    // Set by the controller's call factory and cleared by stop; the mic and raise-hand buttons use
    // safe calls, so they do nothing while this is null.
    val daily = remember { mutableStateOf<DailyDrillCall?>(null) }
    // Participant id string of the single enlarged tile; null shows every tile at normal height.
    val expanded = remember { mutableStateOf<String?>(null) }
    // Remembered so the controller keeps one instance; gps reads selected.intValue at call time,
    // so each request carries the current selection.
    val service = remember {
        object : DrillService {
            /**
             * The check throws IllegalStateException when offline, before any fix is taken, so
             * heartbeat and ticket fail without sending a request.
             */
            private suspend fun gps(): JSONObject {
                check(isOnline(activity)) { "Internet required for Live Drill" }
                val fix = captureGps(activity)
                return JSONObject().put("batchId", selected.intValue)
                    .put("latitude", fix.latitude).put("longitude", fix.longitude)
                    .put("accuracyMeters", fix.accuracy)
            }
            /**
             * Replaces names wholesale on every call, so peers missing from a reply lose their
             * labels; a reply with no "state" object yields null.
             */
            override suspend fun heartbeat(): DrillSelection? {
                val data = request(api, "heartbeat", gps())
                val rows = data.optJSONArray("peers")
                // When rows is null the range is 0 until 0, so the !! inside never runs. Example:
                // name "N" with venue "V" gives "N · V"; a blank venue is filtered out and gives
                // just "N".
                names.value = (0 until (rows?.length() ?: 0)).associate {
                    val peer = rows!!.getJSONObject(it)
                    "sm-${peer.getInt("userId")}" to
                        listOf(peer.optString("name"), peer.optString("venue"))
                            .filter(String::isNotBlank).joinToString(" · ")
                }
                // getInt, getString and getBoolean throw JSONException on a missing field, which
                // reaches the controller as a failed heartbeat.
                val state = data.optJSONObject("state") ?: return null
                return DrillSelection(
                    state.getInt("batchId"),
                    state.getInt("version"),
                    state.getString("room"),
                    state.getBoolean("group")
                )
            }
            /**
             * Combines the GPS fields with the selection's version and room; the reply's "call"
             * keys are capitalised, unlike the heartbeat keys, and a missing key throws.
             */
            override suspend fun ticket(selection: DrillSelection): DrillTicket {
                val body = gps().put("version", selection.version).put("room", selection.room)
                return request(api, "join", body).getJSONObject("call").let {
                    DrillTicket(
                        it.getString("Url"),
                        it.getString("Token"),
                        it.getInt("Version"),
                        it.getBoolean("GroupMode")
                    )
                }
            }
            /**
             * Sends the default empty JSON body.
             */
            override suspend fun leave() {
                request(api, "leave")
            }
        }
    }
    // The third argument builds a fresh DailyDrillCall each time it is invoked and stores it in
    // daily; the fourth maps the controller's message and on-air flag straight into screen state.
    val controller = remember {
        DrillController(
            scope,
            service,
            {
                DailyDrillCall(activity) { people, audio ->
                    participants.value = people
                    // A tile expanded for a participant who left shows everyone again.
                    if (people.none { it.id.toString() == expanded.value }) expanded.value = null
                    mic.value = audio
                }.also { daily.value = it }
            },
            { message, live ->
                status.value = message
                onAir.value = live
            }
        )
    }

    // Keyed on Unit, so this runs once when the screen enters composition.
    LaunchedEffect(Unit) {
        if (loadOnOpen) loadTodayClasses(activity, loading, gateway, api, classes, selected, status)
        else loading.value = false
    }
    // Keyed on the remembered controller, so the observer is registered once. On dispose it
    // removes the observer, stops the controller, clears the keep-on flag and resets standby,
    // which is how leaving the screen ends the call.
    DisposableEffect(controller) {
        val lifecycle = (activity as LifecycleOwner).lifecycle
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE && standby.value) {
                stop(
                    controller,
                    standby,
                    onAir,
                    daily,
                    expanded,
                    "Standby ended while app was in the background"
                )
            }
        }
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
            controller.stop("Standby ended")
            // Cleared here because the standby effect below stops running once the screen leaves
            // composition, so it cannot clear the flag itself.
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            standby.value = false
        }
    }
    // Re-runs on every standby change, keeping the screen awake exactly while standby is true.
    LaunchedEffect(standby.value) {
        if (standby.value) activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
    // Enabled only in standby, so the first back press leaves standby; otherwise back goes to the
    // normal back handling.
    BackHandler(enabled = standby.value) { stop(controller, standby, onAir, daily, expanded) }
    PageColumn(true) {
        SmSectionHeader("Live Drill Standby", Icons.Outlined.Videocam)
        Text("Connect with Admin for a live drill from your programme venue.", style = MaterialTheme.typography.bodySmall)
        Surface(
            shape = RoundedCornerShape(12.dp),
            color = Color(if (onAir.value) 0xFFE4F4E8 else 0xFFFFF4CD)
        ) {
            Row(
                Modifier.fillMaxWidth().padding(12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                Icon(if (onAir.value) Icons.Outlined.Videocam else Icons.Outlined.VideocamOff, null)
                Text(status.value, style = MaterialTheme.typography.titleSmall)
            }
        }
        if (loading.value) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        if (!standby.value) {
            // Card and radio button both store the row's batchId; getInt throws if a row has no
            // batchId.
            classes.value.forEach { row ->
                OutlinedCard(
                    onClick = { selected.intValue = row.getInt("batchId") },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Row(
                        Modifier.padding(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        RadioButton(
                            selected = selected.intValue == row.getInt("batchId"),
                            onClick = { selected.intValue = row.getInt("batchId") }
                        )
                        Column(modifier = Modifier.padding(top = 8.dp)) {
                            Text(row.optString("batchName"), style = MaterialTheme.typography.titleSmall)
                            Text("${row.optString("programme")} · Class ${row.optInt("day")}")
                        }
                    }
                }
            }
            // If any of the three permissions is missing, only the status text changes and standby
            // is not entered; no permission request is made here. standby is set before
            // controller.start so the UI switches to the call view at once.
            Button(
                onClick = {
                    val missing = listOf(
                        Manifest.permission.CAMERA,
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ).any {
                        ContextCompat.checkSelfPermission(activity, it) !=
                            PackageManager.PERMISSION_GRANTED
                    }
                    if (missing) status.value =
                        "Allow camera, microphone and precise location in app permissions before joining standby."
                    else {
                        standby.value = true
                        controller.start()
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = selected.intValue > 0 && !loading.value
            ) { Text("Join Live Drill Standby") }
            // Runs in the screen's scope and is disabled while loading, so a second load cannot be
            // started from here mid-load.
            TextButton(
                onClick = {
                    scope.launch { loadTodayClasses(activity, loading, gateway, api, classes, selected, status) }
                },
                enabled = !loading.value
            ) { Text("Refresh classes") }
        } else {
            // The count leaves out the local participant: with you, Admin and one other present,
            // it shows "2 connected remotely".
            Text(
                if (onAir.value) "${participants.value.count { !it.info.isLocal }} connected remotely · " +
                    if (mic.value) "Microphone on" else "Microphone off"
                else "Camera and microphone remain off until Admin selects you. Keep this screen open at the programme venue."
            )
            // With nothing expanded every participant shows; otherwise only the matching id. key
            // ties each tile, and its VideoView, to the participant rather than to its position.
            participants.value.filter { expanded.value == null || it.id.toString() == expanded.value }
                .forEach { participant ->
                    key(participant.id) {
                        Card(modifier = Modifier.fillMaxWidth()) {
                            Text(
                                when {
                                    participant.info.isLocal -> "You"
                                    participant.info.isOwner -> "Admin"
                                    else -> names.value[participant.info.userId]
                                        ?: participant.info.userName.orEmpty().ifBlank { "Participant" }
                                },
                                modifier = Modifier.padding(8.dp),
                                style = MaterialTheme.typography.titleSmall
                            )
                            val camera = participant.media?.camera?.track
                            if (camera != null) {
                                // update rebinds the current track and mirrors only the local feed
                                // on every recomposition; onRelease detaches the track when the
                                // view leaves composition.
                                AndroidView(
                                    factory = { VideoView(it) },
                                    modifier = Modifier.fillMaxWidth()
                                        .height(if (expanded.value == null) 200.dp else 380.dp)
                                        .background(Color(0xFF20252A)),
                                    onRelease = { it.setTrack(null) },
                                    update = {
                                        it.setTrack(participant.media?.camera?.track)
                                        it.setMirrorHorizontally(participant.info.isLocal)
                                    }
                                )
                            } else {
                                Text("Camera off", modifier = Modifier.padding(24.dp))
                            }
                            // Only the expanded tile is visible while one is set, so this button
                            // on it always returns to showing all.
                            TextButton(
                                onClick = {
                                    expanded.value = if (expanded.value == null) participant.id.toString() else null
                                }
                            ) {
                                Text(if (expanded.value == null) "Expand" else "Show all")
                            }
                        }
                    }
                }
            // The mic and raise-hand controls exist only while on air.
            if (onAir.value) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    OutlinedButton(
                        onClick = {
                            scope.launch {
                                // Cancellation is rethrown so coroutine cancellation still works;
                                // other failures show their message in the status, and a null
                                // message leaves the status unchanged.
                                try {
                                    daily.value?.setMicrophone(!mic.value)
                                } catch (exception: CancellationException) {
                                    throw exception
                                } catch (exception: Exception) {
                                    exception.message?.let { status.value = it }
                                }
                            }
                        },
                        modifier = Modifier.weight(1f),
                        enabled = true
                    ) {
                        Icon(if (mic.value) Icons.Outlined.Mic else Icons.Outlined.MicOff, null)
                        Text(if (mic.value) " Mute" else " Unmute")
                    }
                    OutlinedButton(
                        onClick = {
                            scope.launch {
                                try {
                                    daily.value?.raiseHand()
                                } catch (exception: CancellationException) {
                                    throw exception
                                } catch (exception: Exception) {
                                    exception.message?.let { status.value = it }
                                }
                            }
                        },
                        modifier = Modifier.weight(1f),
                        enabled = true
                    ) { Text(" Raise hand") }
                }
            }
            Button(
                onClick = { stop(controller, standby, onAir, daily, expanded) },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFBF3443))
            ) { Text("Leave drill and stop standby") }
        }
        Text(
            "Live Drill requires internet and current GPS at your programme venue. Leaving this screen stops the call.",
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/**
 * The lock is held across the whole IO call, so a second caller waits until the first reply
 * returns. Every action is sent under Programme.SM.
 */
private suspend fun request(api: FieldApiClient, action: String, body: JSONObject = JSONObject()) =
    drillRequests.withLock { withContext(Dispatchers.IO) { api.request(Programme.SM, action, body) } }

/**
 * Sets loading for the whole run and clears it in finally, so it resets after success, failure or
 * cancellation. Going offline makes the check's message the status.
 */
internal suspend fun loadTodayClasses(
    activity: Activity,
    loading: MutableState<Boolean>,
    gateway: ProgramGateway,
    api: FieldApiClient,
    classes: MutableState<List<JSONObject>>,
    selected: MutableIntState,
    status: MutableState<String>
) {
    loading.value = true
    try {
        check(isOnline(activity)) { "Connect to the internet to load today's running classes" }
        // Exchange the legacy token when there is no active, unpaused session.
        if (FieldSessionStore(activity).current(Programme.SM)?.paused != false) {
            withContext(Dispatchers.IO) {
                FieldApiClient(activity).exchangeSm(gateway.legacyToken(), gateway.owner())
            }
        }
        // A reply without "classes" throws JSONException and ends up as the status text.
        val rows = request(api, "today").getJSONArray("classes")
        classes.value = List(rows.length()) { rows.getJSONObject(it) }
        // Each load reselects the first class, discarding an earlier choice; an empty list gives
        // 0, which disables Join.
        selected.intValue = classes.value.firstOrNull()?.optInt("batchId") ?: 0
        status.value =
            if (classes.value.isEmpty()) "No running classes today. Start your allotted class first."
            else "Choose today's running class to join standby"
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: Exception) {
        // Falls back to a fixed text when the exception has no message.
        status.value = exception.message ?: "Could not load classes"
    } finally {
        loading.value = false
    }
}

/**
 * Clears standby and onAir before stopping the controller so the UI leaves the call view at once.
 * Dropping daily makes the mic and raise-hand buttons do nothing, and resetting expanded makes the
 * next call show all tiles.
 */
private fun stop(
    controller: DrillController,
    standby: MutableState<Boolean>,
    onAir: MutableState<Boolean>,
    daily: MutableState<DailyDrillCall?>,
    expanded: MutableState<String?>,
    message: String = "Standby ended"
) {
    standby.value = false
    onAir.value = false
    controller.stop(message)
    daily.value = null
    expanded.value = null
}
