/*
 * Records finger strokes in a Compose canvas and renders them again into a PNG data URI. Pad
 * starts a new stroke on each drag start and appends each drag position to the last stroke. The
 * same list draws on screen, and data() replays it onto an Android bitmap of the pad's last
 * measured size. After clear, data() refuses until something is drawn again.
 */
package org.obvivio.field

import android.graphics.Bitmap
import android.graphics.Paint
import android.util.Base64
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import java.io.ByteArrayOutputStream

/**
 * The trainer's signature on the class page: the strokes drawn on [Pad]; [data] is the PNG an end
 * sends, refused while nothing is drawn.
 */
class SignaturePad {
    /**
     * Each move replaces the last stroke with a new list instead of mutating it, so the snapshot
     * list records a change and the canvas redraws.
     */
    private val strokes = mutableStateListOf<List<Offset>>()
    /**
     * Starts at 1×1 so createBitmap gets a positive size even before Pad is measured.
     * onSizeChanged then updates it to the pad's pixel size.
     */
    private var size = IntSize(1, 1)

    fun clear() = strokes.clear()

    fun data(): String {
        require(strokes.isNotEmpty()) { "Draw your signature in the box before ending the class." }
        // The bitmap has the same pixel size as the pointer coordinates, so the strokes land where
        // they were drawn.
        val bitmap = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888)
        val canvas = android.graphics.Canvas(bitmap).apply { drawColor(android.graphics.Color.WHITE) }
        val paint = Paint().apply { color = android.graphics.Color.BLACK; strokeWidth = 4f; isAntiAlias = true }
        // Each stroke is drawn as segments between consecutive points. A tap that records one
        // point draws nothing.
        strokes.forEach { stroke -> stroke.zipWithNext { a, b -> canvas.drawLine(a.x, a.y, b.x, b.y, paint) } }
        val output = ByteArrayOutputStream()
        // PNG is lossless, so the quality argument has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)
        // NO_WRAP keeps the base64 text on one line after the data URI prefix.
        return "data:image/png;base64," + Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP)
    }

    @Composable
    fun Pad() {
        Canvas(
            Modifier.fillMaxWidth().height(140.dp).background(Color.White).border(1.dp, Color(0xFF93A7B8))
                .onSizeChanged { size = it }.semantics { contentDescription = "Signature" }
                .pointerInput(Unit) { detectDragGestures({ strokes.add(listOf(it)) }) { change, _ -> strokes[strokes.lastIndex] = strokes.last() + change.position } }
        ) {
            strokes.forEach { stroke -> stroke.zipWithNext { a, b -> drawLine(Color.Black, a, b, 4f) } }
        }
    }
}
