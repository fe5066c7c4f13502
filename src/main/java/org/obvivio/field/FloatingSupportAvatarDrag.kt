/*
 * Turns drag gestures into avatar position fractions. Each drag delta is added to the pixel
 * position fx*maxX, divided back by maxX and clamped to 0..1. The vertical fraction is kept where
 * the drag leaves it.
 */
package org.obvivio.field

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Example: fx 0.5, maxX 200 and drag.x 30 give (100+30)/200 = 0.65. A zero extent pins the
 * fraction at 0 rather than dividing by zero.
 */
internal suspend fun PointerInputScope.detectAvatarDrag(
    fx: MutableFloatState,
    fy: MutableFloatState,
    maxX: Float,
    maxY: Float,
) {
    detectDragGestures(
        onDrag = { change, drag ->
            change.consume()
            fx.floatValue =
                if (maxX == 0f) 0f else ((fx.floatValue * maxX + drag.x) / maxX).coerceIn(0f, 1f)
            fy.floatValue =
                if (maxY == 0f) 0f else ((fy.floatValue * maxY + drag.y) / maxY).coerceIn(0f, 1f)
        },
        // Snap to the nearest horizontal edge once the drag stops.
        onDragEnd = { fx.floatValue = if (fx.floatValue < 0.5f) 0f else 1f },
        onDragCancel = { fx.floatValue = if (fx.floatValue < 0.5f) 0f else 1f },
    )
}
