/*
 * Renders a tappable sync summary card for field records. SyncStatusPanel takes its counts either
 * from an in-progress sync activity or by tallying the record list. It shows saved, synced and
 * pending totals in two rows, then at most one status line chosen by priority. NetworkBadge and
 * StatusCount are the shared building blocks, each pairing an icon with text in one tint. The
 * panel holds no state of its own: every value comes from its parameters on each recomposition,
 * and tapping anywhere on the card calls openSync.
 */
package org.obvivio.field

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.CloudDone
import androidx.compose.material.icons.outlined.CloudUpload
import androidx.compose.material.icons.outlined.Save
import androidx.compose.material.icons.outlined.SignalCellular4Bar
import androidx.compose.material.icons.outlined.SignalCellularOff
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.obvivio.field.data.FieldRecord
import org.obvivio.field.data.SyncActivity
import org.obvivio.field.data.SyncCounts

/**
 * NetworkGreen and NetworkRed tint both the badge and the panel's count and status lines, so
 * changing either value recolours both places.
 */
private val NetworkGreen = Color(0xFF16823B)
private val NetworkRed = Color(0xFFC62828)

/**
 * Shows whether the device is online; both states show an icon and a text
 * label, not colour alone.
 */
@Composable
fun NetworkBadge(online: Boolean) {
    // One tint drives the text, the icon and, at 10% alpha, the background, so all three parts of
    // the badge always change state together.
    val tint = if (online) NetworkGreen else NetworkRed
    Surface(
        color = tint.copy(alpha = 0.10f),
        shape = RoundedCornerShape(8.dp),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Icon(
                imageVector = if (online) Icons.Outlined.SignalCellular4Bar else Icons.Outlined.SignalCellularOff,
                contentDescription = if (online) "Full network" else "No network",
                modifier = Modifier.size(16.dp),
                tint = tint,
            )
            Text(
                text = if (online) "Online" else "Offline",
                color = tint,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/**
 * Shows record counts and a single status line beneath them. live only gates the "Sync complete"
 * line. A null activity is treated the same as an inactive one.
 */
@Composable
fun SyncStatusPanel(
    records: List<FieldRecord>,
    online: Boolean,
    live: Boolean,
    activity: SyncActivity?,
    openSync: () -> Unit,
) {
    // Comparing with true folds a null activity and an inactive one into the same false result.
    val active = activity?.active == true
    // While a sync runs, its own counts are shown, so the numbers follow its progress; otherwise
    // they are recomputed from records. The !! cannot throw, because active is only true when
    // activity is non-null.
    val counts = if (active) activity!!.counts else SyncCounts.from(records)

    Surface(
        onClick = openSync,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 2.dp),
        shape = RoundedCornerShape(12.dp),
        color = Color.White,
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Row 1 : saved count and network badge at opposite edges.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
                modifier = Modifier.fillMaxWidth(),
            ) {
                StatusCount(Icons.Outlined.Save, "Saved locally : ${counts.saved}", navy)
                NetworkBadge(online)
            }

            // Row 2 : synced and pending counts at opposite edges.
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.SpaceBetween,
                modifier = Modifier.fillMaxWidth(),
            ) {
                StatusCount(Icons.Outlined.CloudDone, "Synced : ${counts.synced}", NetworkGreen)
                StatusCount(Icons.Outlined.CloudUpload, "Pending sync : ${counts.pending}", Color(0xFF946000))
            }

            // The branches are exclusive and ordered: an active sync comes first, then a completed
            // live state, then review-only records, then pending ones. If none apply, no status
            // line is drawn. For example, with 2 review-only and 3 pending records, only the
            // review-only line shows.
            if (active) {
                // After the !! here, activity is smart-cast to non-null, so the later uses in this
                // branch need no further assertion.
                Text("Syncing… ${activity!!.completed} / ${activity.total}", color = SmBlue, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                LinearProgressIndicator(
                    progress = { activity.fraction },
                    modifier = Modifier.fillMaxWidth(),
                    color = SmBlue,
                )
                // Losing the network during a sync adds a warning under the progress bar rather
                // than replacing it.
                if (!online) {
                    Text("Connection lost · saved work will resume syncing", color = NetworkRed, fontSize = 11.sp)
                }
            } else if (live && counts.complete) {
                StatusCount(Icons.Outlined.CheckCircle, "Sync complete", NetworkGreen)
            } else if (counts.reviewOnly > 0) {
                Text(
                    "Review only : ${counts.reviewOnly} · stays on this device",
                    color = teal,
                    fontSize = 11.sp,
                )
            } else if (counts.pending > 0) {
                // The text checks offline before needsAttention, but the colour depends on
                // needsAttention alone. So when offline with 1 record needing attention, the
                // waiting message appears in red.
                Text(
                    if (!online) "Waiting for internet · saved safely"
                    else if (counts.needsAttention > 0) "${counts.needsAttention} need attention · open Sync"
                    else "Waiting to sync automatically",
                    color = if (counts.needsAttention > 0) NetworkRed else teal,
                    fontSize = 11.sp,
                )
            }
        }
    }

}

/**
 * Draws one icon-and-label pair. The icon has no content description because the text beside it
 * carries the meaning.
 */
@Composable
private fun StatusCount(icon: ImageVector, text: String, tint: Color) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(14.dp), tint = tint)
        Text(text, color = tint, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}
