/*
 * Hosts the Compose app under a custom light Material theme and exposes lifecycle-driven Compose
 * state to it. unlocked drops to false once the activity has stayed stopped for over two minutes.
 * resumeTick counts every resume. launchEpoch counts resumes that follow a pause this activity did
 * not cause by starting another activity.
 */
package org.obvivio.field

import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color

class MainActivity : ComponentActivity() {
    /**
     * Set by either start override and cleared in onResume, so a pause caused by launching another
     * activity does not bump launchEpoch.
     */
    private var externalActivity = false
    private var pausedOnce = false
    /**
     * Elapsed realtime of the last onStop; 0 means never stopped, which keeps the first onStart
     * from locking.
     */
    private var stoppedAt = 0L
    var unlocked by mutableStateOf(false)
    var resumeTick by mutableIntStateOf(0)
    var launchEpoch by mutableIntStateOf(0)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme(
                colorScheme = lightColorScheme(
                    primary = navy,
                    onPrimary = Color.White,
                    primaryContainer = Color(0xFFE7EEF7),
                    onPrimaryContainer = navy,
                    secondary = teal,
                    onSecondary = Color.White,
                    secondaryContainer = Color(0xFFE0EFF1),
                    onSecondaryContainer = Color(0xFF255E68),
                    tertiary = orange,
                    onTertiary = Color.White,
                    tertiaryContainer = Color(0xFFFFEEDB),
                    onTertiaryContainer = Color(0xFF864B12),
                    background = paper,
                    onBackground = navy,
                    surface = Color.White,
                    onSurface = navy,
                    surfaceVariant = Color(0xFFEAF0F5),
                    onSurfaceVariant = Color(0xFF52667A),
                    outline = Color(0xFF93A7B8),
                    outlineVariant = Color(0xFFE0E8F1)
                )
            ) {
                RequiredPermissions(this) { FieldApp(this) }
            }
        }
    }
    override fun onResume() {
        super.onResume()
        // The first resume leaves launchEpoch at 0 because pausedOnce starts false; a later pause
        // with no outgoing launch increments it.
        if (pausedOnce && !externalActivity) launchEpoch++
        pausedOnce = false
        resumeTick++
        externalActivity = false
    }

    override fun onPause() {
        pausedOnce = true
        super.onPause()
    }

    override fun onStart() {
        super.onStart()
        // Elapsed realtime keeps the 120 s limit immune to wall-clock changes: after 150 s stopped
        // the app re-locks, after 90 s it does not.
        if (stoppedAt > 0 && SystemClock.elapsedRealtime() - stoppedAt > 120_000) unlocked = false
    }

    @Deprecated("Activity result compatibility hook")
    @Suppress("DEPRECATION")
    override fun startActivityForResult(intent: Intent, requestCode: Int, options: Bundle?) {
        externalActivity = true
        super.startActivityForResult(intent, requestCode, options)
    }
    override fun startActivity(intent: Intent, options: Bundle?) {
        externalActivity = true
        super.startActivity(intent, options)
    }

    override fun onStop() {
        stoppedAt = SystemClock.elapsedRealtime()
        super.onStop()
    }
}
