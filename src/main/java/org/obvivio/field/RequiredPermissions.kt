/*
 * Keeps the wrapped content locked until camera, microphone, precise location, notifications (from
 * Android 13) and GPS all check out. An integer revision counter, raised by a one-second polling
 * loop and by each permission-request result, and the activity's resumeTick together key a
 * remembered list of name-to-passed pairs. While any pair fails, a checklist screen is shown whose
 * buttons request the permissions or open system settings, and the next recomputation picks up
 * whatever changed there.
 */
package org.obvivio.field

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.Security
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.delay

@Composable
fun RequiredPermissions(activity: MainActivity, content: @Composable () -> Unit) {
    // Only serves as a remember key, so any increment forces the checks below to be read again.
    var revision by remember { mutableIntStateOf(0) }
    // Built once per composition. Coarse location is requested alongside fine, but only fine
    // location appears in the checklist.
    val permissions = remember {
        buildList {
            add(Manifest.permission.CAMERA); add(Manifest.permission.RECORD_AUDIO)
            add(Manifest.permission.ACCESS_FINE_LOCATION); add(Manifest.permission.ACCESS_COARSE_LOCATION)
            // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so it is
            // left out of the request on older devices.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) add(Manifest.permission.POST_NOTIFICATIONS)
        }.toTypedArray()
    }
    // The result map is ignored. Bumping revision makes the checks re-read the real granted state
    // instead.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { revision++ }
    // Re-check the permission and GPS state once a second
    LaunchedEffect(Unit) { while (true) { delay(1000); revision++ } }
    // A change in either key recomputes all five checks.
    val state = remember(revision, activity.resumeTick) {
        listOf(
            "Camera" to allowed(activity, Manifest.permission.CAMERA),
            "Microphone" to allowed(activity, Manifest.permission.RECORD_AUDIO),
            "Precise location" to allowed(activity, Manifest.permission.ACCESS_FINE_LOCATION),
            "Notifications" to (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || allowed(activity, Manifest.permission.POST_NOTIFICATIONS)),
            "GPS switched on" to runCatching { activity.getSystemService(LocationManager::class.java).isProviderEnabled(LocationManager.GPS_PROVIDER) }.getOrDefault(false),
        )
    }
    // Every pair must pass. For example, with all four permissions granted but GPS off, the
    // checklist is still shown.
    if (state.all { it.second }) { content(); return }
    Surface(Modifier.fillMaxSize(), color = paper) {
        PageColumn {
            SectionTitle("Permissions required", "Allow the following permissions and switch on GPS to continue.")
            state.forEach { (name, ok) ->
                Row(Modifier.fillMaxWidth().padding(vertical = 5.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Icon(if (ok) Icons.Outlined.CheckCircle else Icons.Outlined.ErrorOutline, null, tint = if (ok) SmGreen else SmRed)
                    Text(name, Modifier.weight(1f), fontWeight = FontWeight.Bold); Text(if (ok) "Ready" else "Required", color = if (ok) SmGreen else SmRed)
                }
            }
            Text("Camera and microphone support training photos, recordings and live streaming. Precise location and GPS verify venues and classes. Notifications support class and app alerts.")
            Button({ launcher.launch(permissions) }, Modifier.fillMaxWidth()) { Icon(Icons.Outlined.Security, null); Spacer(Modifier.width(8.dp)); Text("Allow all permissions") }
            // Opens this app's system details page, where a permission can still be granted after
            // the request dialog stops appearing.
            OutlinedButton({ activity.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${activity.packageName}"))) }, Modifier.fillMaxWidth()) { Text("Open app permissions") }
            OutlinedButton({ activity.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)) }, Modifier.fillMaxWidth()) { Text("Switch on GPS") }
            Text("If permission was denied, allow it in App Permissions. Select Precise location. The workspace stays locked until all checks are ready.", style = MaterialTheme.typography.bodySmall)
        }
    }
}
/**
 * Checks the current grant against PERMISSION_GRANTED, so a denied permission gives false.
 */
private fun allowed(activity: MainActivity, permission: String) = ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED
