/*
 * Defines the shared colours and Jetpack Compose building blocks for this screen set: a tile menu,
 * a dashboard of shortcut cards, a generic card container, a branded section header and a card
 * that renders one ledger entry from a JSONObject. The menu and the dashboard do not navigate
 * themselves; they pass a route string to the caller's navigate lambda, so the caller decides what
 * each string opens. The only shared state is the top-level colour values and the fixed menu list,
 * which these composables read.
 */
package org.obvivio.field

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Apartment
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.HelpOutline
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.ReceiptLong
import androidx.compose.material.icons.outlined.Sensors
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

val SmBlue = Color(0xFF4D68F6)
val SmGreen = Color(0xFF498A60)
val SmYellow = Color(0xFFF1C63E)
val SmRed = Color(0xFFC73C48)
val SmRunning = Color(0xFFFFF7CD)
/**
 * Each entry's title is both the tile label and the string handed to navigate, so renaming a title
 * also changes the route the caller receives. The eight entries are laid out by SmMenu in rows of
 * three.
 */
val smMenuItems = listOf(SmMenuItem("Dashboard", Icons.Outlined.Home, SmBlue), SmMenuItem("Program Locations", Icons.Outlined.Apartment, SmGreen), SmMenuItem("Program Proposals", Icons.Outlined.FolderOpen, Color(0xFFE8AF21)), SmMenuItem("Live Class", Icons.Outlined.Sensors, SmRed), SmMenuItem("Live Drill Standby", Icons.Outlined.Videocam, SmRed), SmMenuItem("My Ledger", Icons.Outlined.ReceiptLong, Color(0xFF46B5F1)), SmMenuItem("Support History", Icons.Outlined.HelpOutline, Color(0xFF46B5F1)), SmMenuItem("Change Password", Icons.Outlined.Shield, Color(0xFF708197)))

@Composable
fun SmMenu(navigate: (String) -> Unit) {
    // chunked(3) splits the eight items into rows of 3, 3 and 2. Each tile uses weight(1f) plus
    // aspectRatio(1f), so every tile is square and a third of the row width after the two 10dp
    // gaps.
    smMenuItems.chunked(3).forEach { rowItems -> Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // The icon background is the item colour at 10% alpha, and the icon uses the full colour.
        // Titles are limited to two lines, so longer labels are cut off.
        rowItems.forEach { item -> Surface(onClick = { navigate(item.title) }, modifier = Modifier.weight(1f).aspectRatio(1f), shape = RoundedCornerShape(16.dp), color = Color.White, border = BorderStroke(1.dp, Color(0xFFE0E6EF))) { Column(Modifier.padding(7.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) { Box(Modifier.size(38.dp).background(item.colour.copy(alpha = 0.1f), RoundedCornerShape(11.dp)), contentAlignment = Alignment.Center) { Icon(item.icon, null, Modifier.size(25.dp), tint = item.colour) }; Spacer(Modifier.height(6.dp)); Text(item.title, fontSize = 11.sp, lineHeight = 14.sp, textAlign = TextAlign.Center, fontWeight = FontWeight.SemiBold, maxLines = 2) } } }
        // Pad the last row so tiles keep the same width
        repeat(3 - rowItems.size) { Spacer(Modifier.weight(1f)) }
    } }
}

@Composable
fun SmDashboard(navigate: (String) -> Unit) {
    PageColumn {
        SmSectionHeader("Dashboard", Icons.Outlined.Home)
        // Each Triple is (title, subtitle, route). The routes reuse titles from smMenuItems, so
        // tapping a card gives navigate the same string as tapping the matching menu tile.
        listOf(Triple("Running and scheduled classes", "Open class overview", "Live Class"), Triple("Program Proposal", "Create or update a proposal", "Program Proposals"), Triple("Payment Ledger", "View payment details", "My Ledger")).forEach { (title, subtitle, route) ->
            Surface(
                onClick = { navigate(route) },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                color = Color.White,
                border = BorderStroke(1.dp, Color(0xFFE0E6EF))
            ) {
                Column(
                    Modifier.padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(5.dp)
                ) {
                    Text(title, fontWeight = FontWeight.SemiBold, fontSize = 17.sp, color = SmBlue)
                    Text(subtitle, fontSize = 13.sp, color = SmBlue)
                }
            }
        }
        Spacer(Modifier.height(72.dp))
    }
}

/**
 * Callers add children directly inside the lambda because it runs in ColumnScope. The column puts
 * 12dp between children and 17dp padding inside the rounded, bordered surface. The colour
 * parameter sets only the fill, and the border colour stays fixed.
 */
@Composable
fun SmCard(colour: Color = Color.White, content: @Composable ColumnScope.() -> Unit) {
    Surface(
        Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(17.dp),
        color = colour,
        border = BorderStroke(1.dp, Color(0xFFE2E7EF))
    ) {
        Column(
            Modifier.padding(17.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            content = content
        )
    }
}

@Composable
fun SmSectionHeader(title: String, icon: ImageVector) {
    // The background gradient runs from near-white on the left to purple on the right, clipped to
    // 8dp rounded corners.
    Row(
        Modifier
            .fillMaxWidth()
            .background(
                Brush.horizontalGradient(listOf(Color(0xFFF9FBFF), Color(0xFFE4E5FF), Color(0xFF9D99EC))),
                RoundedCornerShape(8.dp)
            )
            .padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Image(painterResource(R.drawable.obvivio_logo), "EXAMPLEORG logo", Modifier.size(39.dp))
        // weight(1f) lets this text block take whatever width the logo, icon and title leave free.
        // It is measured after those unweighted children, so it is the part that shrinks.
        Column(Modifier.weight(1f)) {
            Text("EXAMPLEORG", fontWeight = FontWeight.ExtraBold, fontSize = 12.sp)
            Text("Field Learning & Outreach", fontSize = 8.sp, lineHeight = 10.sp)
            Text("Department of Example Affairs", fontSize = 7.sp, lineHeight = 9.sp)
        }
        Icon(icon, null, Modifier.size(20.dp), tint = navy)
        // The 105dp cap makes long titles wrap instead of squeezing the text block beside the
        // logo.
        Text(title, fontWeight = FontWeight.Bold, fontSize = 14.sp, modifier = Modifier.widthIn(max = 105.dp))
    }
}

@Composable
fun SmLedgerCard(row: JSONObject) {
    // optString returns an empty string for a missing key, so both an absent and a blank status
    // are shown as "Unpaid".
    val status = row.optString("status").ifBlank { "Unpaid" }
    // Matching is case-insensitive because the status is lowercased, but the badge still shows the
    // original text. For example, "PAID" turns green and is displayed as "PAID". Both spellings of
    // cancelled map to red, and any status not listed uses teal.
    val colour = when (status.lowercase()) {
        "paid" -> SmGreen
        "submitted" -> Color(0xFF9A7400)
        "already paid" -> SmGreen
        "cancelled", "rejected", "returned", "canceled" -> SmRed
        "unpaid" -> Color(0xFFD36D15)
        else -> teal
    }
    // One status colour drives every tint on the card: 9% alpha for the fill, 18% for the border
    // and 16% for the badge.
    Surface(
        Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = colour.copy(alpha = .09f),
        border = BorderStroke(1.dp, colour.copy(alpha = .18f))
    ) {
        Column(
            Modifier.padding(11.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                Icon(Icons.Outlined.ReceiptLong, null, Modifier.size(18.dp), tint = colour)
                Text(
                    row.optString("reference"),
                    fontWeight = FontWeight.Bold,
                    fontSize = 13.sp,
                    modifier = Modifier.weight(1f)
                )
                Surface(shape = RoundedCornerShape(20.dp), color = colour.copy(alpha = .16f)) {
                    Text(
                        status,
                        Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
                        color = colour,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
            Text(row.optString("batchName"), fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
            Text(
                "${row.optString("programme")} · ${row.optString("entryType")}",
                fontSize = 11.sp,
                color = teal
            )
            Text("${row.optString("dateRange")} · ${row.optString("venue")}", fontSize = 11.sp)
            // Amounts are printed exactly as optString returns them, with no number formatting. A
            // value of 1500 shows as "₹1500", and a missing key leaves only the "₹" sign.
            Text(
                "Payable ₹${row.optString("payable")}  ·  Approved ₹${row.optString("approved")}  ·  Paid ₹${row.optString("paid")}",
                fontWeight = FontWeight.Bold,
                fontSize = 12.sp
            )
            // The payment line appears only when a payment reference exists. If paymentDate is
            // missing, the line ends in a trailing separator.
            if (row.optString("paymentReference").isNotBlank()) Text(
                "Payment ${row.optString("paymentReference")} · ${row.optString("paymentDate")}",
                fontSize = 11.sp
            )
            // Each remark is shown only when non-blank, and payment remarks always come before
            // accounts remarks. Keys that are missing are skipped because optString returns an
            // empty string for them.
            listOf("paymentRemarks", "accountsRemarks").forEach { key ->
                row.optString(key).takeIf(String::isNotBlank)?.let { Text(row.optString(key), fontSize = 11.sp) }
            }
        }
    }
}
