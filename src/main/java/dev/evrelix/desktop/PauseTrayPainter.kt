/*
 * Paints a pause icon as two rounded bars scaled to the draw area.
 */
package dev.evrelix.desktop

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.painter.Painter

internal class PauseTrayPainter(private val color: Color) : Painter() {
    override val intrinsicSize: Size = Size(32f, 32f)

    override fun DrawScope.onDraw() {
        // Bars start at 23% and 59% of the width and are 18% wide each, giving equal 23% side
        // margins and an 18% gap; at 32 px, x is 7.36 and 18.88.
        listOf(0.23f, 0.59f).forEach { xFraction ->
            drawRoundRect(
                color = color,
                topLeft = Offset(size.width * xFraction, size.height * 0.17f),
                size = Size(size.width * 0.18f, size.height * 0.66f),
                cornerRadius = CornerRadius(size.width * 0.04f)
            )
        }
    }
}
