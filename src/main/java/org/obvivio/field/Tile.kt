/*
 * Holds display data for one tile: title, icon, foreground colour and background colour.
 */
package org.obvivio.field

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

private data class Tile(val title: String, val icon: ImageVector, val color: Color, val background: Color)
