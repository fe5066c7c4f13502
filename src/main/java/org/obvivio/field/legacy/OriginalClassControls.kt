package org.obvivio.field.legacy

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The original SM app's controls of a class, under the class operations: while a start or an end
 * refused as outside the venue's tolerance is [pending], a request to the Admin to override the
 * location check, sent with a fresh fix; Go to Class Management, the class's page on the
 * programme's web site, in the browser; and the way back. [onUpdated] follows a request sent.
 */
@Composable
fun OriginalClassControls(activity: Activity, batchId: Int, day: Int, pending: Boolean, back: () -> Unit, onUpdated: () -> Unit) {
    val scope = rememberCoroutineScope()
    val api = remember { ApiClient(SecureStore(activity)) }
    val locator = remember { LocationTools(activity) }
    var item by remember { mutableStateOf<SmClass?>(null) }
    var message by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    val outsideToleranceFix = remember { mutableStateOf<GeoFix?>(null) }
    val endOverrideRequested = remember { mutableStateOf(false) }
    LaunchedEffect(batchId, day, pending) {
        try { item = withContext(Dispatchers.IO) { loadClassDetails(api, batchId, day) } } catch (error: Exception) { message = error.message.orEmpty() }
    }
    // The legacy steps clear busy themselves, on every path.
    fun act(step: suspend () -> Unit) {
        busy = true
        scope.launch { try { step() } catch (error: Exception) { message = error.message ?: "Request failed."; busy = false } }
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        val current = item
        if (pending && current != null) OutlinedButton({
            act {
                val fix = freshGeoFix(locator)
                if (current.canEnd) {
                    requestEndOverride({ message = it }, { busy = it }, api, current, fix, endOverrideRequested)
                    if (endOverrideRequested.value) onUpdated()
                } else {
                    outsideToleranceFix.value = fix
                    requestOverride({ message = it }, { busy = it }, api, current, fix, outsideToleranceFix)
                    if (outsideToleranceFix.value == null) onUpdated()
                }
            }
        }, Modifier.fillMaxWidth(), enabled = !busy) { Text("Request location override") }
        if (current != null) OutlinedButton({
            act {
                val link = withContext(Dispatchers.IO) { openManage(api, current) }
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
                busy = false
            }
        }, Modifier.fillMaxWidth(), enabled = !busy) { Text("Go to Class Management") }
        TextButton(back) { Text("Back to overview") }
        if (message.isNotBlank()) Text(message)
    }
}
