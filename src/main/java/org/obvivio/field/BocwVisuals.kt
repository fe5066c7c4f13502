/*
 * Holds the shared look of the UPBOCW screens and two small data helpers. BocwCard and BocwBadge
 * each build a Material3 Surface around a Row of icon and text. The card places its content below
 * that Row in a padded Column, while the badge tints everything with a single colour. btext
 * returns empty text both for a missing key and for a JSON null, where optString on a JSON null
 * gives the text null. decompress inflates only arrays longer than two bytes that begin with the
 * gzip magic 0x1f 0x8b and returns anything else unchanged; a corrupt gzip body makes the stream
 * throw.
 */
package org.obvivio.field

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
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
import java.util.zip.GZIPInputStream
import org.json.JSONObject

val bocwGreen = Color(0xFF2E7D32)
val bocwBlue = Color(0xFF1565C0)
val bocwRed = Color(0xFFC62828)

/** A UPBOCW card: its title beside its icon, then the content. */
@Composable
fun BocwCard(title: String, icon: ImageVector, content: @Composable ColumnScope.() -> Unit) {
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = Color.White) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(icon, null, tint = navy)
                Text(title, fontWeight = FontWeight.Bold, color = navy)
            }
            content()
        }
    }
}

/** A small label in [colour] with its icon. */
@Composable
fun BocwBadge(text: String, colour: Color, icon: ImageVector) {
    // An Int for RoundedCornerShape is a percent, so 50 gives fully rounded ends; the fill is the
    // badge colour at 12% alpha.
    Surface(shape = RoundedCornerShape(50), color = colour.copy(alpha = 0.12f)) {
        Row(Modifier.padding(horizontal = 8.dp, vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, null, tint = colour)
            Text(text, color = colour, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/** The text under [key]; empty when it is missing or null. */
fun JSONObject.btext(key: String): String = if (isNull(key)) "" else optString(key)

/** The bytes unpacked when they are gzip data, else as they are. */
fun ByteArray.decompress(): ByteArray =
    if (size > 2 && this[0] == 0x1f.toByte() && this[1] == 0x8b.toByte()) GZIPInputStream(inputStream()).use { it.readBytes() } else this
