/*
 * Holds the shared look of the pages: a few named colors and three small composables for a
 * scrolling page column, a bold title with an optional subtitle, and a tinted notice box. Pages
 * put their content inside PageColumn and place SectionTitle and Notice in it, so spacing and
 * typography come from here.
 */
package org.obvivio.field

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The title color that SectionTitle uses.
 */
val navy = Color(0xFF1F3A5F)
val teal = Color(0xFF2E7D89)
val orange = Color(0xFFE8892B)
val paper = Color(0xFFF5F8FB)

/** A scrolling page; preflight pages (live and drill) sit closer to the top. */
@Composable
fun PageColumn(preflight: Boolean = false, content: @Composable ColumnScope.() -> Unit) {
    // Scrolling is applied before padding, so the padding scrolls with the content. Children sit
    // 12 dp apart, and preflight only changes the vertical padding from 16 dp to 8 dp.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = if (preflight) 8.dp else 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        content = content
    )
}

/**
 * Stacks the title over its subtitle. A blank subtitle, empty or whitespace only, is left out
 * rather than drawn as an empty line.
 */
@Composable
fun SectionTitle(title: String, subtitle: String) {
    Column {
        Text(title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold, color = navy)
        if (subtitle.isNotBlank()) Text(subtitle, style = MaterialTheme.typography.bodyMedium, color = Color(0xFF52667A))
    }
}

/** A message on a page: a result, a refusal or a warning. */
@Composable
fun Notice(text: String) {
    // Fills the page width with 12 dp rounded corners. Container and text colors come from the
    // theme's tertiary pair, so the text keeps its matching contrast.
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = MaterialTheme.colorScheme.tertiaryContainer) {
        Text(text, Modifier.padding(12.dp), color = MaterialTheme.colorScheme.onTertiaryContainer)
    }
}
