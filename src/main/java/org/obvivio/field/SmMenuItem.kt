/*
 * Holds a menu entry's title, icon and colour, compared by value.
 */
package org.obvivio.field

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

data class SmMenuItem(val title: String, val icon: ImageVector, val colour: Color)
