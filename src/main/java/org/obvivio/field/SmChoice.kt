package org.obvivio.field

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/** A labelled choice of one option (value to title), shown as chips. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SmChoice(label: String, options: List<Pair<String, String>>, selected: String, enabled: Boolean, select: (String) -> Unit) {
    Column {
        Text(label)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            options.forEach { (value, title) -> FilterChip(value == selected, { select(value) }, { Text(title) }, enabled = enabled) }
        }
    }
}

/** The objects of the array [key]; none when it is missing. */
fun JSONObject.rows(key: String): List<JSONObject> = rows(this, key)

/** The number typed, refused with [message] unless it is above zero. */
fun String.positiveInt(message: String): Int = toIntOrNull()?.takeIf { it > 0 } ?: throw IllegalArgumentException(message)

/** The text typed, refused with [message] when blank. */
fun String.requireText(message: String): String = also { require(it.isNotBlank()) { message } }
